// Stand-in for Realm's RealmObject: base class of stored objects, whose fields are stored by name.
package io.realm;

public abstract class RealmObject implements RealmModel
{
}

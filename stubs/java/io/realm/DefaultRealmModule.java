// Stand-in for io.realm.DefaultRealmModule, which Realm's annotation processor generates for the app's own classes.
package io.realm;

import io.realm.annotations.RealmModule;

@RealmModule(allClasses = true)
class DefaultRealmModule
{
}

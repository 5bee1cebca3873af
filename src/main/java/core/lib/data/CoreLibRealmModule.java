/*
 * Declares a library Realm module that includes all of this library's Realm classes.
 */
package core.lib.data;

import io.realm.annotations.RealmModule;

@RealmModule(library = true, allClasses = true)
public class CoreLibRealmModule
{
}

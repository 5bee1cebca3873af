// Stand-in for Realm's ImportFlag: options for copyToRealmOrUpdate; this store writes every field either way.
package io.realm;

public enum ImportFlag
{
	CHECK_SAME_VALUES_BEFORE_SET
}

// Stand-in for Realm's @RealmModule: names a set of stored classes for a RealmConfiguration.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmModule
{
	boolean library() default false;

	boolean allClasses() default false;
}

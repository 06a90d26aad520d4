// Stand-in for Realm's RealmObject: the base class of every stored model class.
package io.realm;

public abstract class RealmObject {
}

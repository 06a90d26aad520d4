// Stand-in for a tooltip library's gravity enum (obfuscated a.a.a.a.a.k): where the tooltip sits.
package a.a.a.a.a;

public enum k {
    BOTTOM
}

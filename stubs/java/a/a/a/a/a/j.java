// Stand-in for a tooltip library's close policy enum (obfuscated a.a.a.a.a.j).
package a.a.a.a.a;

public enum j {
    TouchOutside
}

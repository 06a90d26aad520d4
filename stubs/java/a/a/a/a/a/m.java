// Stand-in for a tooltip library's callback (obfuscated a.a.a.a.a.m): told once when a
// tooltip closes.
package a.a.a.a.a;

public interface m {
    void a(int tooltipId, boolean closedByUser, boolean touchedInside);
}

// Stand-in for a shrunk holder class in Kotlin's internal package; Java, since Kotlin refuses
// declarations in the kotlin package. Its field a is the error to report.
package kotlin.jvm.internal;

public final class r_2 {
    public final Object a;

    public r_2(Object a) {
        this.a = a;
    }
}

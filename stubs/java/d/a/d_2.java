/* Stand-in for the install-referrer client's details (see a_2): referrer, click and install times. */
package d.a;

public interface d_2 {
    String a();

    long b();

    long c();
}

/* Stand-in for the install-referrer client's state listener (see a_2). */
package d.a;

public interface c_2 {
    /** The service disconnected. */
    void a();

    /** Setup finished with responseCode (0 ok). */
    void a(int responseCode);
}

package unnamed;

/**
 * Login of a session: user name and password.
 */
public final class Config {
    public byte[] userName;
    private byte[] passwd;

    public Config(byte[] userName, byte[] passwd) {
        this.userName = userName;
        this.passwd = passwd;
    }

    public final byte[] getPasswd() {
        return passwd;
    }
}

package org.teleal.cling.support.c.a.b.e;

/**
 * A Douban FM entry: the speaker's sign-in answer and the account it holds (a = user name,
 * o = password, b = the user's name as shown, A = the user's picture, r = the answer's result
 * code, "1" for signed in), or one channel of the channel list (b = name, s = channel id,
 * u = the group it is listed under, e = cover, c = "Douban").
 */
public class b_2 extends PlaylistHeader {
    /** User name the speaker is signed in with. */
    public String a = "";
    /** Password. */
    public String o = "";
    /** Result code of the sign-in ("1" success, "2" fail, "3" wrong account, "4" internal error). */
    public String r = "";
    /** Picture of the signed-in user. */
    public String A = "";
    /** Channel id. */
    public String s = "";
    /** Channel group. */
    public String u = "";

    /** Whether this holds a signed-in account. */
    public boolean a() {
        return a != null && a.length() > 0;
    }
}

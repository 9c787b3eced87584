package org.teleal.cling.support.c.a.b.e;

/**
 * A Douban FM entry: the speaker's sign-in answer and the account it holds (userName, password,
 * listName = the user's name as shown, userPicture, resultCode = the answer's result code, "1" for
 * signed in), or one channel of the channel list (listName = name, channelId, channelGroup = the
 * group it is listed under, picUrl = cover, sourceName = "Douban").
 */
public class DoubanEntry extends PlaylistHeader {
    /** User name the speaker is signed in with. */
    public String userName = "";
    /** Password. */
    public String password = "";
    /** Result code of the sign-in ("1" success, "2" fail, "3" wrong account, "4" internal error). */
    public String resultCode = "";
    /** Picture of the signed-in user. */
    public String userPicture = "";
    /** Channel id. */
    public String channelId = "";
    /** Channel group. */
    public String channelGroup = "";

    /** Whether this holds a signed-in account. */
    public boolean hasAccount() {
        return userName != null && userName.length() > 0;
    }
}

package com.galsaza.model.tidal;

/** The speaker's answer to a TIDAL sign-in (code "3001" / "1002" refused, with a message), and the name and password typed. */
public class TidalLoginInfo extends LoginResult {

    public String code = "";
    public String message = "";
    public String username = "";
    public String password = "";
}

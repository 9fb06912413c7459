package com.RaltaTro.Megadede.Elementos;

import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * The user of the app, a row of the UserData table (UserDataAdapter). One user is kept: the
 * current one in memory, and the same one as the only saved row.
 */
public class UserData extends BaseModel {
    private static UserData instance;

    private int id, invitations;
    private String username, realusername, password, imgurl, invitedBy, profilePath;
    private boolean guest, adFree, offline;

    /**
     * The current user; after a restart, the saved one. Null when nobody is logged in.
     */
    public static UserData getInstance() {
        if (instance == null)
            instance = getSaved();
        return instance;
    }

    public static UserData getSaved() {
        return SQLite.select().from(UserData.class).querySingle();
    }

    /**
     * Forgets the current user and deletes the saved one.
     */
    public static void clear() {
        instance = null;
        SQLite.delete(UserData.class).execute();
    }

    /**
     * Makes this the current user and the only saved row.
     */
    @Override
    public boolean save() {
        instance = this;
        SQLite.delete(UserData.class).execute();
        return super.save();
    }

    public int getId() {
        return id;
    }

    public int getUserId() {
        return id;
    }

    public void setUserId(int id) {
        this.id = id;
    }

    /**
     * The name sent to log in; after a login, the name the site shows for the user.
     */
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * The code friends redeem for the no-ads offer: the user name, as the invitation server knows
     * the user.
     */
    public String getInvitationCode() {
        return username;
    }

    /**
     * Kept in the realusername column, the table's key. Only the guest has its own ("Invitado");
     * other users are shown by their user name.
     */
    public String getDisplayName() {
        return realusername != null ? realusername : username;
    }

    public void setDisplayName(String displayName) {
        this.realusername = displayName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAvatarUrl() {
        return imgurl;
    }

    public void setAvatar(String imgurl) {
        this.imgurl = imgurl;
    }

    public boolean isGuest() {
        return guest;
    }

    public void setGuest(boolean guest) {
        this.guest = guest;
    }

    /**
     * The invitation code this user redeemed; "0" when none.
     */
    public String getRedeemedCode() {
        return invitedBy;
    }

    public void setRedeemedCode(String invitedBy) {
        this.invitedBy = invitedBy;
    }

    /**
     * How many friends redeemed this user's invitation code.
     */
    public int getInvitedCount() {
        return invitations;
    }

    public void setInvitations(int invitations) {
        this.invitations = invitations;
    }

    public void setProfilePath(String profilePath) {
        this.profilePath = profilePath;
    }

    /**
     * Set from the invitation server's answer only (network.LoginTask).
     */
    public boolean isAdFree() {
        return adFree;
    }

    public void setAdFree(boolean adFree) {
        this.adFree = adFree;
    }

    public boolean isPremium() {
        return adFree;
    }

    public boolean isOffline() {
        return offline;
    }
}

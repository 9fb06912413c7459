/*
 * Maps UserData objects to and from rows of the UserData SQLite table for DBFlow, using the
 * realusername column, filled from the display name, as the primary key. The static properties
 * name each column, and allColumns lists them in the same order as the insert query, so bind
 * position n in bindToInsertStatement and bindToUpdateStatement matches the nth column. Delete,
 * update and exists all find a row by the display name alone, so two objects with the same display
 * name refer to the same row.
 */
package com.RaltaTro.Megadede.Elementos;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

/**
 * Maps the `UserData` table to {@link UserData} objects.
 */
public final class UserDataAdapter extends ModelAdapter<UserData> {
    public static final Property<Integer> idProp = new Property<>(UserData.class, "id");

    public static final Property<String> usernameProp = new Property<>(UserData.class, "username");

    public static final Property<String> realUsernameProp = new Property<>(UserData.class, "realusername");

    public static final Property<String> passwordProp = new Property<>(UserData.class, "password");

    public static final Property<String> imgUrlProp = new Property<>(UserData.class, "imgurl");

    public static final Property<Boolean> guestProp = new Property<>(UserData.class, "guest");

    public static final Property<String> invitedByProp = new Property<>(UserData.class, "invitedBy");

    public static final Property<Integer> invitationsProp = new Property<>(UserData.class, "invitations");

    /**
     * Keep the order id, username, realusername, password, imgurl, guest, invitedBy, invitations:
     * it must match getCompiledStatementQuery, getCreationQuery and the bind positions below.
     */
    public static final IProperty[] allColumns = {idProp, usernameProp, realUsernameProp, passwordProp, imgUrlProp, guestProp, invitedByProp, invitationsProp};



    public UserDataAdapter(DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    /**
     * Builds the one-column key condition realusername = display name, which exists uses to look
     * for a stored row.
     */
    @Override
    public final OperatorGroup getPrimaryConditionClause(UserData model) {
        OperatorGroup clause = OperatorGroup.clause();
        clause.and(realUsernameProp.eq(model.getDisplayName()));
        return clause;
    }

    @Override
    public final String getTableName() {
        return "`UserData`";
    }

    @Override
    public final IProperty[] getAllColumnProperties() {
        return allColumns;
    }

    @Override
    public final Property getProperty(String columnName) {
        // Backticks are stripped first, so both "`guest`" and "guest" return guestProp; any other
        // name throws IllegalArgumentException.
        switch (columnName.replace("`", "")) {
            case "id": return idProp;
            case "username": return usernameProp;
            case "realusername": return realUsernameProp;
            case "password": return passwordProp;
            case "imgurl": return imgUrlProp;
            case "guest": return guestProp;
            case "invitedBy": return invitedByProp;
            case "invitations": return invitationsProp;
            default: throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
        }
    }


    @Override
    public final void bindToDeleteStatement(DatabaseStatement statement, UserData model) {
        // Position 1 is the only placeholder in getDeleteStatementQuery, the realusername key.
        statement.bindStringOrNull(1,model.getDisplayName());
    }

    @Override
    public final void bindToInsertStatement(DatabaseStatement statement, UserData model, int startIndex) {
        // Positions are shifted by startIndex so the caller can reserve earlier placeholders; with
        // startIndex 0, id goes to 1 and invitations to 8.
        statement.bindLong(startIndex + 1,model.getId());
        statement.bindStringOrNull(startIndex + 2, model.getUsername());
        statement.bindStringOrNull(startIndex + 3, model.getDisplayName());
        statement.bindStringOrNull(startIndex + 4, model.getPassword());
        statement.bindStringOrNull(startIndex + 5, model.getAvatarUrl());
        // SQLite has no boolean type, so guest is stored in its INTEGER column as 1 or 0.
        statement.bindLong(startIndex + 6, model.isGuest() ? 1 : 0);
        statement.bindStringOrNull(startIndex + 7, model.getRedeemedCode());
        statement.bindLong(startIndex + 8,model.getInvitedCount());
    }

    @Override
    public final void loadFromCursor(FlowCursor cursor, UserData model) {

        // Columns are looked up by name, so their order in the cursor does not matter; a missing
        // or null int or string column gives the FlowCursor default value instead of throwing.
        model.setUserId(cursor.getIntOrDefault("id"));
        model.setUsername(cursor.getStringOrDefault("username"));
        model.setDisplayName(cursor.getStringOrDefault("realusername"));
        model.setPassword(cursor.getStringOrDefault("password"));
        model.setAvatar(cursor.getStringOrDefault("imgurl"));
        // Guest is read by index by hand: a column absent from the cursor (index -1) or a null
        // value both give false.
        int index_guest = cursor.getColumnIndex("guest");
        model.setGuest(index_guest != -1 && !cursor.isNull(index_guest) ? cursor.getBoolean(index_guest) : false);
        model.setRedeemedCode(cursor.getStringOrDefault("invitedBy"));
        model.setInvitations(cursor.getIntOrDefault("invitations"));
    }

    @Override
    public final boolean exists(UserData model, DatabaseWrapper wrapper) {
        // Counts rows with the same realusername; any count above zero means the model is already
        // stored.
        return SQLite.selectCountOf().from(UserData.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
    }

    @Override
    public final void bindToUpdateStatement(DatabaseStatement statement, UserData model) {
        // Positions 1 to 8 fill the SET list of getUpdateStatementQuery in allColumns order.
        statement.bindLong(1,model.getId());
        statement.bindStringOrNull(2,model.getUsername());
        statement.bindStringOrNull(3,model.getDisplayName());
        statement.bindStringOrNull(4,model.getPassword());
        statement.bindStringOrNull(5,model.getAvatarUrl());
        statement.bindLong(6, model.isGuest() ? 1 : 0);
        statement.bindStringOrNull(7, model.getRedeemedCode());
        statement.bindLong(8,model.getInvitedCount());
        // Position 9 is the WHERE key; it is the same display name bound at position 3, so the
        // update rewrites the row in place and never moves it to another key.
        statement.bindStringOrNull(9, model.getDisplayName());
    }

    @Override
    public final Class<UserData> getModelClass() {
        return UserData.class;
    }

    @Override
    public final UserData newInstance() {
        return new UserData();
    }

    @Override
    public final String getCompiledStatementQuery() {
        return "INSERT INTO `UserData`(`id`,`username`,`realusername`,`password`,`imgurl`,`guest`,`invitedBy`,`invitations`) VALUES (?,?,?,?,?,?,?,?)";
    }

    @Override
    public final String getCreationQuery() {
        // Created only when absent; realusername is the primary key, so id is not required to be
        // unique.
        return "CREATE TABLE IF NOT EXISTS `UserData`(`id` INTEGER, `username` TEXT, `realusername` TEXT, `password` TEXT, `imgurl` TEXT, `guest` INTEGER, `invitedBy` TEXT, `invitations` INTEGER, PRIMARY KEY(`realusername`))";
    }

    @Override
    public final String getDeleteStatementQuery() {
        return  "DELETE FROM `UserData` WHERE `realusername`=?";
    }

    @Override
    public final String getUpdateStatementQuery() {
        return "UPDATE `UserData` SET `id`=?,`username`=?,`realusername`=?,`password`=?,`imgurl`=?,`guest`=?,`invitedBy`=?,`invitations`=? WHERE `realusername`=?";
    }
}

/*
 * Keeps the profile (nickname, level, picture and default-name flag) and persists it as JSON in
 * shared preferences under cUser. Gson writes only the @Expose fields, so the Context is never
 * stored, and retrieveUser reattaches it after loading. The picture is held as Base64 PNG text so
 * it fits in the same JSON string.
 */
package com.torrobex.tvshowschedule;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.io.ByteArrayOutputStream;

public class User {
    @Expose
    private String nickname = "John Doe";
    @SuppressWarnings("FieldCanBeLocal")
    @Expose
    private String level;
    @SuppressWarnings("FieldCanBeLocal")
    @Expose
    private String encodedProfilePicture = null;
    @Expose
    private boolean isDefaultName;

    private Context context;

    public User(Context context) {
        // A new user starts at the first entry of the userLevels array.
        this.level = context.getResources().getStringArray(R.array.userLevels)[0];
        this.isDefaultName = true;
        this.context = context;
    }

    /**
     * Saves first, then publishes this object as the app-wide current user in Main.
     */
    public void updateUser() {
        this.saveUser();
        Main.currentUser = this;
    }

    private void saveUser() {
        SharedPreferences sp = this.context.getSharedPreferences("TVShowSchedule", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        String userSaved = gson.toJson(this);
        editor.putString("cUser", userSaved);
        // apply writes to disk asynchronously; the in-memory preferences update at once.
        editor.apply();
    }

    /**
     * Loads the saved profile. If none exists, it creates a default one and saves it straight
     * away, so later loads find it.
     */
    public static User retrieveUser(Context context) {
        SharedPreferences sp = context.getSharedPreferences("TVShowSchedule", Context.MODE_PRIVATE);
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        User user;
        if (sp.contains("cUser")) {
            user = gson.fromJson(sp.getString("cUser", ""), User.class);
            // Gson doesn't restore context, which getProfilePicture needs for the default image.
            user.setContext(context);
        } else {
            user = new User(context);
            user.saveUser();
        }
        return user;
    }

    public void setProfilePicture(Bitmap profilePicture) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 0 is ignored.
        profilePicture.compress(Bitmap.CompressFormat.PNG, 0, baos);
        byte[] array = baos.toByteArray();
        // getProfilePicture decodes with the same flag.
        this.encodedProfilePicture = Base64.encodeToString(array, Base64.DEFAULT);
    }

    public Bitmap getProfilePicture() {
        if (this.encodedProfilePicture == null) {
            return BitmapFactory.decodeResource(this.context.getResources(), R.drawable.default_user);
        } else {
            byte[] array = Base64.decode(this.encodedProfilePicture, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(array, 0, array.length);
        }
    }


    /**
     * An empty nickname restores the default name and sets the flag back to true; a null nickname
     * throws.
     */
    public void setNickname(String nickname) {
        if (!nickname.isEmpty()) {
            this.nickname = nickname;
            this.isDefaultName = false;
        } else {
            this.nickname = "John Doe";
            this.isDefaultName = true;
        }
    }

    public String getNickname() {
        return this.nickname;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getLevel() {
        return this.level;
    }

    public boolean isDefaultName() {
        return this.isDefaultName;
    }

    private void setContext(Context context) {
        this.context = context;
    }
}

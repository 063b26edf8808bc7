/*
 * Holds the Instagram account fields read from a server response.
 */
package io.veltelor.veltelor.social.instagram;

public class InstagramUser {

    private Long id;
    private String username;
    private String account_type;
    private int media_count;
    private int followers;
    private int following;

    public InstagramUser(String account_type, Long id, int media_count, String username) {
        this.id = id;
        this.username = username;
        this.account_type = account_type;
        this.media_count = media_count;
    }

    public String getUsername() {
        // A null username is replaced with "" and stored, so callers never receive null.
        if (this.username == null) this.username = "";
        return this.username;
    }

    public int getNumberOfPosts() {
        // Yields `media_count` unchanged, including 0.
        return (media_count != 0) ? media_count : 0;
    }

}

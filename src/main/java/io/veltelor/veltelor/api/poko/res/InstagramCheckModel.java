/*
 * Binds ServerResponse to nested InstagramData, which holds follower, following and post counts
 * and a username; as a non-static inner class it needs an enclosing instance.
 */
package io.veltelor.veltelor.api.poko.res;

public class InstagramCheckModel extends ServerResponse<InstagramCheckModel.InstagramData> {

    public class InstagramData {

        public int followers;
        public int following;
        public int posts;
        public String username;

        public InstagramData(int followers, int following, int posts, String username) {
            this.followers = followers;
            this.following = following;
            this.posts = posts;
            this.username = username;
        }
    }
}

/*
 * Binds ServerResponse to nested UnreadCount, whose boxed Integer notificationsUnread is returned
 * as is by getUnreadCount, so callers may get null.
 */
package io.veltelor.veltelor.api.poko.res;

public class UnreadNotificationsModel extends ServerResponse<UnreadNotificationsModel.UnreadCount> {

    public class UnreadCount {
        public Integer notificationsUnread;

        public UnreadCount(Integer notificationsUnread) {
            this.notificationsUnread = notificationsUnread;
        }

        public Integer getUnreadCount() {
            return this.notificationsUnread;
        }
    }
}

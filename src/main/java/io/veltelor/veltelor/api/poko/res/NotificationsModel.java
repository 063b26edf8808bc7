/*
 * Binds ServerResponse's type parameter to a List of Notification, adding no members.
 */
package io.veltelor.veltelor.api.poko.res;

import io.veltelor.veltelor.pojo.Notification;

import java.util.List;

public class NotificationsModel extends ServerResponse<List<Notification>> {

}

/*
 * Binds ServerResponse's type parameter to a single User, adding no members.
 */
package io.veltelor.veltelor.api.poko.res;

import io.veltelor.veltelor.pojo.User;

public class UserModel extends ServerResponse<User> {

}

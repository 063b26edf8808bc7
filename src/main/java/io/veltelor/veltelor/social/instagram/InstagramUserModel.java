/*
 * Server response whose payload is an Instagram user.
 */
package io.veltelor.veltelor.social.instagram;

import io.veltelor.veltelor.api.poko.res.ServerResponse;

public class InstagramUserModel extends ServerResponse<InstagramUser> {
}

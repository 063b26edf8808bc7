/*
 * Types a server response whose payload is a single InstagramUserAccessToken.
 */
package io.veltelor.veltelor.api.poko.res

import io.veltelor.veltelor.dataclasses.InstagramUserAccessToken

class InstagramUserAccessTokenModel: ServerResponse<InstagramUserAccessToken>()

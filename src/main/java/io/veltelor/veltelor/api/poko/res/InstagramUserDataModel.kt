/*
 * Types a server response whose payload is a single InstagramUserData value.
 */
package io.veltelor.veltelor.api.poko.res

import io.veltelor.veltelor.dataclasses.InstagramUserData

class InstagramUserDataModel: ServerResponse<InstagramUserData>()

/*
 * Retrofit interface for the Graph API request that lists the user's uploaded photos, with the
 * token and the requested fields as query parameters.
 */
package io.veltelor.veltelor.social.facebook;

import io.veltelor.veltelor.api.media.FacebookMediaList;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface InstagramService {

	@GET("/v7.0/me/photos/uploaded")
	Call<FacebookMediaList> getUploadedPhotos(@Query("access_token") String accessToken,
											  @Query("fields") String fields);
}

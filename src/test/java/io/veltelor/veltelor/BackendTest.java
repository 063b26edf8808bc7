package io.veltelor.veltelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import io.veltelor.veltelor.api.ApiClient;
import io.veltelor.veltelor.api.VeltelorApi;
import io.veltelor.veltelor.api.poko.req.Email;
import io.veltelor.veltelor.api.poko.req.OTPLoginCredentials;
import io.veltelor.veltelor.api.poko.res.AuthModel;
import io.veltelor.veltelor.api.poko.res.UserModel;
import io.veltelor.veltelor.data.SharedPreferencesManager;
import retrofit2.Response;

/** The app's own ApiClient and VeltelorApi log in by e-mail code against the stand-in. */
public class BackendTest extends AppTestBase {

    @Test
    public void logsInByEmailCodeAndReadsTheUserBack() throws Exception {
        pointAtBackend();
        VeltelorApi api = new ApiClient(app()).getApi(VeltelorApi.class);

        assertTrue(api.requestOtp(new Email("tester@example.com")).execute().body().isSuccess());
        String code = backend.lastOtp("tester@example.com");
        Response<AuthModel> login = api.loginWithOtp(new OTPLoginCredentials("tester@example.com", code, 0)).execute();
        assertTrue(login.body().isSuccess());

        // Stored where SessionManager keeps it; a new ApiClient sends it as the bearer token.
        SharedPreferencesManager.getSharedPreferences(app()).edit()
                .putString("veltelorToken", login.body().getData()).commit();
        UserModel user = new ApiClient(app()).getApi(VeltelorApi.class).getUser().execute().body();

        assertEquals(1, user.getData().userId);
        assertEquals("tester@example.com", user.getData().email);
        assertEquals("Tess", user.getData().firstName);
    }

    /** A client built before a region is stored builds its Retrofit in getApi, with the region stored by then. */
    @Test
    public void clientBuiltBeforeTheRegionUsesTheRegionStoredLater() throws Exception {
        ApiClient client = new ApiClient(app());
        pointAtBackend();
        assertTrue(client.getApi(VeltelorApi.class).requestOtp(new Email("tester@example.com")).execute().body().isSuccess());
    }
}

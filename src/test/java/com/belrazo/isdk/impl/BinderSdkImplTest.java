/*
 * Drives BinderSdkImpl directly. Each test makes a fresh instance, initializes it on a temporary
 * cache path without setting a domain URL, and cleans it up afterwards. Requests carry random ids
 * and are usually sent through send, which clears the shared list, drains the main looper and
 * requires exactly one callback. The tests cover the connection and user state after init and
 * sign-in, a refused sign-in, the in-progress ack returned by sendRequest, list subscriptions that
 * push changes until unregistered, reads from the local store and by RETRIEVE_PROPERTY, opt-in
 * progress callbacks, and the disconnect after the network is lost.
 */
package com.belrazo.isdk.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrazo.isdk.ApiClient;
import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.network.NetworkNotifier;
import com.belrazo.isdk.protocol.Request;
import com.belrazo.isdk.protocol.Response;
import com.belrazo.isdk.protocol.ResponseData;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The protocol client over the core stand-in: start, sign-in, requests, list subscriptions, store reads.
 */
@RunWith(RobolectricTestRunner.class)
public class BinderSdkImplTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BinderSdkImpl sdk;
    /**
     * Shared by every callback that goes through collect; the request id passed to collect is
     * ignored.
     */
    private final List<Response> responses = new ArrayList<>();
    private final ApiClient.ResponseCallback collect = (response, requestId) -> responses.add(response);

    @Before
    public void start() {
        sdk = new BinderSdkImpl();
        BinderSdkConfig config = new BinderSdkConfig();
        config.cachePath = folder.getRoot().getPath();
        sdk.init2(RuntimeEnvironment.getApplication(), config);
    }

    @After
    public void stop() {
        sdk.cleanup();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The random id is what registerSubscribeListener and unregisterLongRequest use to find a
     * subscription.
     */
    private static Request request(String type) {
        Request request = new Request(type);
        request.setRequestId(UUID.randomUUID().toString());
        return request;
    }

    /**
     * The list is cleared first, so the count is for this request alone. A request that also
     * delivers a progress response fails the size check, which is why the ack test and the
     * progress test call sendRequest themselves.
     */
    private Response send(Request request) {
        responses.clear();
        sdk.sendRequest(request, collect);
        idle();
        assertEquals(1, responses.size());
        return responses.get(0);
    }

    private Response login(String email, String password) {
        Request login = request("LOGIN");
        login.addDataItem("email", email);
        login.addDataItem("password", password);
        return send(login);
    }

    @Test
    public void initAndSignInReachConnectedOnlineUser() {
        List<ApiClient.UserState> states = new ArrayList<>();
        List<String> orgs = new ArrayList<>();
        sdk.registerStateListener((state, detailCode) -> states.add(state));
        sdk.setGroupStateListener((orgId, orgName) -> orgs.add(orgName));
        // One looper pass lets startup reach CONNECTED; the user state stays NONE until a login
        // succeeds.
        idle();
        assertEquals(ApiClient.ConnectionState.CONNECTED, sdk.getConnectionState());
        assertEquals(ApiClient.UserState.NONE, sdk.getUserState());

        assertTrue(login("alice@example.com", "alice-pass").isSuccess());

        assertEquals(ApiClient.UserState.ONLINE, sdk.getUserState());
        assertEquals("user-1", sdk.getUserId());
        // Only the last state is checked, so states recorded before ONLINE do not matter.
        assertEquals(ApiClient.UserState.ONLINE, states.get(states.size() - 1));
        assertEquals("Belrazo Demo", orgs.get(0));
        // An empty item id reads a property of the object itself, here the signed-in user, from
        // the local store.
        assertEquals("Alice", sdk.getStringValue("user-1", "", "first_name"));
    }

    @Test
    public void wrongPasswordReachesTheErrorPath() {
        Response response = login("alice@example.com", "wrong");

        assertTrue(response.isError());
        assertEquals(401, response.getErrorCode());
        assertNotNull(response.getErrorMessage());
        // A refused login leaves the user state at NONE and no user id.
        assertEquals(ApiClient.UserState.NONE, sdk.getUserState());
        assertNull(sdk.getUserId());
    }

    @Test
    public void requestIsAnsweredThroughItsCallbackAfterTheAck() {
        login("bob@example.com", "bob-pass");
        Request create = request("CREATE_CATEGORY");
        create.setObjectId(sdk.getUserId());
        create.addDataItem("category_name", "Projects");
        responses.clear();

        // sendRequest returns the ack synchronously. The real answer reaches collect only after
        // the looper is drained, which the empty check before idle proves.
        Response ack = sdk.sendRequest(create, collect);

        assertTrue(ack.isInProgress());
        assertTrue(responses.isEmpty());
        idle();
        assertEquals(1, responses.size());
        assertTrue(responses.get(0).isSuccess());
        assertNotNull(responses.get(0).getData().getString("category_id"));
    }

    @Test
    public void listSubscriptionGetsTheListThenPushesOfChanges() {
        login("alice@example.com", "alice-pass");
        String user = sdk.getUserId();
        List<Response> first = new ArrayList<>();
        List<Response> pushes = new ArrayList<>();
        Request subscribe = request("RETRIEVE_LIST");
        subscribe.setObjectId(user);
        subscribe.addDataItem("property", "categories");
        // The listener is registered under the request's id before sendLongRequest. onExecute
        // receives the initial list and onResponse receives each later change.
        sdk.registerSubscribeListener(subscribe.getRequestId(), new ApiClient.SubscribeListener() {
            @Override
            public void onExecute(Response response, String requestId) {
                first.add(response);
            }

            @Override
            public void onResponse(Response response, String requestId) {
                pushes.add(response);
            }
        });
        sdk.sendLongRequest(subscribe);
        // Read without a looper pass, so the initial list is delivered during sendLongRequest.
        assertEquals(0, first.get(0).getData().getDataList("categories").size());

        Request create = request("CREATE_CATEGORY");
        create.setObjectId(user);
        create.addDataItem("category_name", "Clients");
        String id = send(create).getData().getString("category_id");

        // Each push carries only the changed rows, each with the row id and an operation of ADD or
        // DELETE.
        ResponseData row = pushes.get(0).getData().getDataList("categories").get(0);
        assertEquals(id, row.getString("id"));
        assertEquals("ADD", row.getString("operation"));

        Request delete = request("DELETE_CATEGORY");
        delete.setObjectId(user);
        delete.addDataItem("category_id", id);
        assertTrue(send(delete).isSuccess());
        assertEquals("DELETE", pushes.get(1).getData().getDataList("categories").get(0).getString("operation"));

        sdk.unregisterLongRequest(subscribe.getRequestId());
        // The same request object is sent again and creates a second category, but after
        // unregistering no third push arrives.
        send(create);
        assertEquals(2, pushes.size());
    }

    @Test
    public void createdItemIsReadBackFromTheStore() {
        login("alice@example.com", "alice-pass");
        Request create = request("CREATE_CATEGORY");
        create.setObjectId(sdk.getUserId());
        create.addDataItem("category_name", "Legal");
        String id = send(create).getData().getString("category_id");

        assertEquals("Legal", sdk.getStringValue(sdk.getUserId(), id, "category_name"));
        // An empty item id with the property "categories" lists the user's category ids; the
        // single new one comes first.
        assertEquals(id, sdk.getStringList(sdk.getUserId(), "", "categories").get(0));
        Request read = request("RETRIEVE_PROPERTY");
        read.setObjectId(sdk.getUserId());
        read.setItemId(id);
        read.addDataItem("properties", Arrays.asList("category_name"));
        // sendSyncRequest hands the response back directly, so no callback is passed.
        assertEquals("Legal", sdk.sendSyncRequest(read, null).getData().getString("category_name"));
    }

    @Test
    public void progressReachesTheCallbackOnlyWhenTheRequestAsksForIt() {
        login("alice@example.com", "alice-pass");
        Request create = request("CREATE_TODO");
        create.setObjectId("board-1");
        create.addDataItem("name", "Sign the lease");
        // With setRequireAck(true) the in-progress ack also reaches the callback, which gives two
        // responses. For that reason send, which allows only one, is not used here.
        create.setRequireAck(true);
        responses.clear();

        sdk.sendRequest(create, collect);
        idle();

        assertEquals(2, responses.size());
        assertTrue(responses.get(0).isInProgress());
        assertTrue(responses.get(1).isSuccess());
    }

    @Test
    public void losingTheNetworkIsReportedAsDisconnected() {
        List<ApiClient.ConnectionState> states = new ArrayList<>();
        idle();
        // Registered after startup has already connected, yet CONNECTED is still the first state
        // recorded, followed by DISCONNECTED once the network type is NONE.
        sdk.registerConnectionStatusListener((state, info, errorType) -> states.add(state));

        NetworkNotifier.getInstance().setNetworkType2(ApiClient.NetworkType.NONE);
        idle();

        assertEquals(ApiClient.ConnectionState.DISCONNECTED, sdk.getConnectionState());
        assertEquals(Arrays.asList(ApiClient.ConnectionState.CONNECTED, ApiClient.ConnectionState.DISCONNECTED), states);
    }
}

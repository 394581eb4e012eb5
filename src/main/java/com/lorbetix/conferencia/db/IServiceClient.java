/*
 * Declares the backend's calls for Retrofit 1, which builds the implementation from the
 * annotations. Methods that take a Callback run asynchronously, and on Android the callback is
 * delivered on the main thread. Methods that return a value (logintwo, GroupTypes, Languages,
 * parameters) block the calling thread and throw RetrofitError on failure, so they must be called
 * off the main thread.
 */
package com.lorbetix.conferencia.db;

import com.lorbetix.conferencia.model.Country;
import com.lorbetix.conferencia.model.ErrorCause;
import com.lorbetix.conferencia.model.ErrorRequest;
import com.lorbetix.conferencia.model.Faq;
import com.lorbetix.conferencia.model.GeneralSetting;
import com.lorbetix.conferencia.model.Group;
import com.lorbetix.conferencia.model.GroupType;
import com.lorbetix.conferencia.model.Language;
import com.lorbetix.conferencia.model.Phone;
import com.lorbetix.conferencia.model.Review;
import com.lorbetix.conferencia.model.Suscription;
import com.lorbetix.conferencia.model.User;
import com.lorbetix.conferencia.model.UserGroup;
import com.lorbetix.conferencia.model.UserSuscription;

import java.util.List;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

/**
 * The backend's REST API. Sign-in and registration answer with the session token in the
 * Authorization response header; the other user and group calls need it in the Authorization
 * request header.
 */
public interface IServiceClient {

    // Sign-in and registration

    @FormUrlEncoded
    @POST("/user/login")
    void logintelcel(@Field("phoneNumber") String phoneNumber, @Field("password") String password, @Field("so") int so, Callback<Response> callback);

    /**
     * Posts the code together with the same phone number as the login, and answers with the User.
     */
    @FormUrlEncoded
    @POST("/user/login/confirm")
    void confirmlogintelcel(@Field("phoneNumber") String phoneNumber, @Field("code") String code, Callback<User> callback);

    /**
     * Same form as confirmlogintelcel, but posted to the app confirmation path.
     */
    @FormUrlEncoded
    @POST("/user/login/app/confirm")
    void confirmloginapp(@Field("phoneNumber") String phoneNumber, @Field("code") String code, Callback<User> callback);

    /**
     * The answer body is handed to the callback as a String.
     */
    @FormUrlEncoded
    @POST("/user/login/email")
    void login(@Field("phoneNumber") String phoneNumber, @Field("email") String email, @Field("password") String password, @Field("so") int so, @Field("version") String version, Callback<String> callback);

    /**
     * Synchronous, and returns the raw Response so the caller can read the Authorization header
     * itself.
     */
    @FormUrlEncoded
    @POST("/user/token")
    Response logintwo(@Field("user") String user, @Field("password") String password);

    /**
     * Here so is sent as a String, while the login calls send it as an int; both end up as form
     * text.
     */
    @FormUrlEncoded
    @POST("/user/register")
    void createUserTmpTelcel(@Field("phoneNumber") String phoneNumber, @Field("email") String email, @Field("password") String password, @Field("userName") String userName, @Field("so") String so, @Field("version") String version, Callback<Response> callback);

    /**
     * Completes registration with the code and answers with the new User.
     */
    @FormUrlEncoded
    @POST("/user/register/confirm")
    void createacctelcel(@Field("phoneNumber") String phoneNumber, @Field("code") String code, Callback<User> callback);

    /**
     * Only the phone number is sent for this password request.
     */
    @FormUrlEncoded
    @POST("/user/password/sms")
    void requestPasswordTelcel(@Field("phoneNumber") String phoneNumber, Callback<Response> callback);

    @FormUrlEncoded
    @POST("/user/password/email")
    void requestPassword(@Field("email") String email, Callback<Response> callback);

    // Catalogues

    @GET("/countries")
    void CountriesAsyn(Callback<List<Country>> callback);

    /**
     * Synchronous catalogue fetch; the lists are returned directly rather than through a callback.
     */
    @GET("/grouptypes")
    List<GroupType> GroupTypes();

    @GET("/languages")
    List<Language> Languages();

    @GET("/parameters")
    List<GeneralSetting> parameters();

    // User

    @PUT("/user/{iduser}")
    void updateUser(@Path("iduser") Long iduser, @Body User user, Callback<Boolean> callback);

    /**
     * Answers with the user's subscriptions.
     */
    @GET("/user/{iduser}/subscriptions")
    void getSubscriptionUser(@Path("iduser") Long iduser, Callback<List<UserSuscription>> callback);

    // Groups

    @GET("/user/{iduser}/groups")
    void groupsUserAsync(@Path("iduser") Long iduser, Callback<List<UserGroup>> callback);

    /**
     * Fetches one group by its server id.
     */
    @GET("/groups/{idgroup}")
    void getGroup(@Path("idgroup") Long idgroup, Callback<Group> callback);

    /**
     * The Group is sent as a JSON body and the server answers with a Group.
     */
    @POST("/groups")
    void createGroup(@Body Group group, Callback<Group> callback);

    @PUT("/groups/{idgroup}")
    void updateGroup(@Path("idgroup") Long idgroup, @Body Group group, Callback<Group> callback);

    @DELETE("/groups/{idgroup}")
    void deleteGroup(@Path("idgroup") Long idgroup, Callback<Boolean> callback);

    /**
     * All new memberships go in one request as a JSON array, and the answer is a list.
     */
    @POST("/groups/members")
    void addMembers(@Body List<UserGroup> members, Callback<List<UserGroup>> callback);

    /**
     * Lists a group's members by the group's server id.
     */
    @GET("/groups/{idgroup}/members")
    void miembrosgrupos(@Path("idgroup") Long idgroup, Callback<List<UserGroup>> callback);

    /**
     * Both ids are String path segments here, not Longs.
     */
    @DELETE("/groups/{idgroup}/members/{iduser}")
    void DeleteMember(@Path("idgroup") String idgroup, @Path("iduser") String iduser, Callback<Response> callback);

    /**
     * The Java parameters run user then group while the URL has group then user; Retrofit fills
     * path segments by name, so the order does not matter. paused is sent as form text.
     */
    @FormUrlEncoded
    @PUT("/groups/{idgroup}/members/{iduser}/pause")
    void pauseGroup(@Path("iduser") Long iduser, @Path("idgroup") Long idgroup, @Field("paused") String paused, Callback<Response> callback);

    // Conferences

    @FormUrlEncoded
    @POST("/groups/{idgroup}/conference")
    void startConference(@Path("idgroup") String idgroup, @Field("iduser") Long iduser, @Field("callLinkWay") int callLinkWay, Callback<Phone> callback);

    /**
     * Lists the conferences of a user.
     */
    @GET("/user/{iduser}/conferences")
    void getConferencesGroup(@Path("iduser") Long iduser, Callback<List<Phone>> callback);

    /**
     * Takes only the conference number as a form field.
     */
    @FormUrlEncoded
    @POST("/conferences/sms")
    void SendSms(@Field("conferenceNumber") String conferenceNumber, Callback<Response> callback);

    // Plans

    @GET("/subscriptions")
    void suscriptions(Callback<List<Suscription>> callback);

    /**
     * The plan type goes as a form field, and the user goes in the path.
     */
    @FormUrlEncoded
    @POST("/user/{iduser}/subscriptions")
    void suscribeUser(@Path("iduser") Long iduser, @Field("idsubscriptionType") Integer idsubscriptionType, Callback<Response> callback);

    /**
     * Both ids go in the path, and the body is ignored through the raw Response.
     */
    @DELETE("/user/{iduser}/subscriptions/{idsubscriptionType}")
    void cancelSuscription(@Path("iduser") Long iduser, @Path("idsubscriptionType") Integer idsubscriptionType, Callback<Response> callback);

    // Help

    @GET("/faq")
    void FAQ(Callback<List<Faq>> callback);

    /**
     * Lists the error causes.
     */
    @GET("/errorcauses")
    void listErrors(Callback<List<ErrorCause>> callback);

    /**
     * The answer is parsed into a plain Object, so the caller gets Gson's generic maps and lists.
     */
    @POST("/errors")
    void SendError(@Body ErrorRequest errorRequest, Callback<Object> callback);

    /**
     * The review goes as a JSON body, and the answer is the raw Response.
     */
    @POST("/reviews")
    void SendReview(@Body Review review, Callback<Response> callback);
}

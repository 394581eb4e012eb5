/*
 * Shows a settings screen with two parts: a list of option rows and a profile card, both found in
 * the host activity's views. The rows come from a string array. A click on a row fades it out and
 * then opens the activity, share chooser or toast that matches its title. The profile card uses a
 * two-page ViewPager, where page 0 shows the profile and page 1 edits it. onActivityCreated reads
 * the current User, builds the list, builds a Retrofit client whose interceptor reads that User's
 * token, and then calls bindViews. bindViews fills the card and wires the save button. The save
 * button checks the form with isFormValid, sends updateUser, and on success stores the User,
 * refreshes the card, and may restart the activity.
 */
package com.lorbetix.conferencia.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorbetix.conferencia.MainActivity;
import com.lorbetix.conferencia.R;
import com.lorbetix.conferencia.broadcast.HandlerService;
import com.lorbetix.conferencia.db.AccessData;
import com.lorbetix.conferencia.db.IServiceClient;
import com.lorbetix.conferencia.helper.FunctionHelper;
import com.lorbetix.conferencia.model.User;
import com.lorbetix.conferencia.tools.DividerItemDecoration;
import com.lorbetix.conferencia.tools.RecyclerViewScrollable.ViewPagerAdapterEdit;
import com.lorbetix.conferencia.tools.RetrofitError.RetrofitHandlerError;
import com.lorbetix.conferencia.tools.RetrofitError.TokenAuthenticator;
import com.lorbetix.conferencia.tools.RoundView.RoundedLetterView;
import com.lorbetix.conferencia.tools.TLSSocketFactory;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.okhttp.OkHttpClient;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

/**
 * Fragment for the settings screen; it returns an empty string resource as its title and does all
 * of its setup in onActivityCreated.
 */
public class OptionFragment extends BaseFragment {

    private ViewPager viewPager;

    private View drawerLayout;

    private LinearLayout primaryContentCardView;

    private RoundedLetterView letterView;

    private View infoContainer;

    private TextView titleView, phoneView,emailView ;

    private EditText nameEdit, emailEdit;

    private ImageView imageButton,silenceImage;

    private ImageView saveButton;

    private ImageView button1,button2;

    private RoundedImageView circularImageView;

    /**
     * Host activity kept as a Context from onActivityCreated; the network callbacks use it later
     * for toasts and progress calls.
     */
    public Context activity;

    private View animationView;

    /**
     * The single User object that the card shows and the save button edits; the request
     * interceptor also reads its token on each call, so it must be set before anything else runs.
     */
    private User user;

    private RestAdapter restAdapter;

    /**
     * Retrofit interface built from restAdapter; only the save button uses it.
     */
    private IServiceClient serviceClient;

    private final int apiUrlRes = R.string.APIURL;

    @Override
    public final int getTitleRes() {
        return R.string.empty;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.option_list_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        // Loaded first because both the interceptor and bindViews read fields from it.
        user = FunctionHelper.getCurrentUser();

        // The array order sets the row order, and each string is both the text shown and the key
        // that the click switch and the icon switch match on.
        String[] stringArray = getResources().getStringArray(R.array.settings);
        ArrayList<String>arrayList = new ArrayList<>();


        for(int i=0;i< stringArray.length;i++) {
            arrayList.add(stringArray[i]);
        }

        // Looked up through the activity rather than the fragment's view; this works because the
        // fragment's view is already attached by onActivityCreated.
        RecyclerView optionsList = (RecyclerView) (getActivity().findViewById(R.id.listviewoption));
        optionsList.addItemDecoration(new DividerItemDecoration(getActivity(),
                DividerItemDecoration.VERTICAL));
        optionsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        StableArrayAdapter adapter = new StableArrayAdapter(getActivity(), arrayList);

        // The listener is set before the adapter goes on the list, so every bound row has a
        // listener to call.
        adapter.setListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, final String title) {
                // fade the row out, open the chosen option, then fade it back in
                view.animate().setDuration(200).alpha(0).withEndAction(
                        new Runnable() {
                            @Override
                            public void run(){
                                Intent intent = null;
                                // Matches the exact row text, so a title in the array must match a
                                // case here character for character; any other title falls to
                                // default and does nothing after the fade. For example, "Acerca
                                // de" opens TermsActivity and passes the title as an extra, which
                                // lets one activity serve three different rows.
                                switch (title) {
                                    case "T\u00e9rminos y Condiciones":
                                        intent = new Intent(getActivity(), TermsActivity.class);
                                        intent.putExtra(TermsActivity.optionExtra, title);
                                        startActivity(intent);
                                        break;
                                    case "Acerca de":
                                        intent = new Intent(getActivity(), TermsActivity.class);
                                        intent.putExtra(TermsActivity.optionExtra, title);
                                        startActivity(intent);
                                        break;
                                    case "Aviso de Privacidad":
                                        intent = new Intent(getActivity(), TermsActivity.class);
                                        intent.putExtra(TermsActivity.optionExtra, title);
                                        startActivity(intent);

                                        break;
                                    case "Reportar Falla":
                                        intent = new Intent(getActivity(), ErrorActivity.class);
                                        startActivity(intent);
                                        break;
                                    case "Compartir":


                                        // Plain-text share of the shareUrl string; the chooser is
                                        // titled with the app name, so the user picks the target
                                        // app every time.
                                        intent = new Intent();
                                        intent.setAction(Intent.ACTION_SEND);
                                        intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.shareUrl));
                                        intent.setType("text/plain");
                                        startActivity(Intent.createChooser(intent,getResources().getText(R.string.app_name)));

                                        break;

                                    case "Preguntas Frecuentes":
                                        intent = new Intent(getActivity(), FaqActivity.class);
                                        startActivity(intent);
                                        break;
                                    case "Sugerencias":
                                        intent = new Intent(getActivity(), ReviewActivity.class);
                                        startActivity(intent);
                                        break;
                                    case "Suscripciones":

                                        // While user.talking is true the plans screen is not
                                        // opened and a long toast is shown instead.
                                        if (! user.talking) {
                                        intent = new Intent(getActivity(), PlanActivity.class);
                                        startActivity(intent);
                                        }else{
                                            Toast.makeText(activity, R.string.call_subscription, Toast.LENGTH_LONG).show();


                                        }

                                        break;

                                    default:
                                        break;
                                }
                            }
                        }
                ).alpha(1);

            }
        });

        optionsList.setAdapter(adapter);


        // Looked up before the adapter is built because the error handler receives it.
        drawerLayout = getActivity().findViewById(R.id.drawer_layout);


        // Only fields marked with @Expose are written into request bodies or read from responses,
        // so the User sent by updateUser carries only its annotated fields.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        // The TLS socket factory's constructor can throw the two checked exceptions caught below;
        // if it does, serviceClient stays null and bindViews is never reached, so the card is left
        // unfilled.
        try {

            TokenAuthenticator currentAuth = new TokenAuthenticator(activity);
            OkHttpClient client = new OkHttpClient();
            // OkHttp consults this authenticator when a response asks for authentication.
            client.setAuthenticator(currentAuth);
            client.setSslSocketFactory(new TLSSocketFactory());


            restAdapter = new RestAdapter.Builder()
                    .setConverter(new GsonConverter(gson))
                    .setClient(new OkClient(client))
                    .setEndpoint(new HandlerService(activity).getApiUrl())
                    .setErrorHandler(new RetrofitHandlerError(getActivity(),
                            drawerLayout))
                    .setRequestInterceptor(new RequestInterceptor() {
                        @Override
                        public void intercept(RequestFacade request) {
                            request.addHeader("Accept", "application/json;versions=1");
                            request.addHeader("Accept", "text/plain");
                            // Read each time a request is made, so a token changed later on the
                            // same User object is used by later calls.
                            request.addHeader("Authorization", user.token);

                        }

                    }).build();


            serviceClient = restAdapter.create(IServiceClient.class);


            // Called only after serviceClient exists, because the save button it wires calls
            // serviceClient.
            bindViews();


        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();

        }

    }

    /**
     * Finds the card views and fills them from user. It runs once from onActivityCreated and again
     * after each successful save. Each run replaces the click listeners and resets the pager page,
     * but a pager adapter is only set the first time.
     */
    private void bindViews(){
        try{

        viewPager = (ViewPager) getActivity().findViewById(R.id.viewPageroption);

        animationView = getActivity().findViewById(R.id.animation_view);

        primaryContentCardView =(LinearLayout)  getActivity().findViewById(R.id.primaryContentCardViewoption);

        letterView = (RoundedLetterView) getActivity().findViewById(R.id.letter_viewoption);

        titleView = (TextView) getActivity().findViewById(R.id.card_main_inner_simple_titleoption);

        phoneView = (TextView) getActivity().findViewById(R.id.contactListItemNumberoption);

        emailView =(TextView) getActivity().findViewById(R.id.contactListemailoption);

        nameEdit =(EditText) getActivity().findViewById(R.id.edit_nameoption);
        emailEdit =(EditText) getActivity().findViewById(R.id.edit_emailoption);

        imageButton =(ImageView) getActivity().findViewById(R.id.imageButtonoption);

        saveButton = (ImageView) getActivity().findViewById(R.id.imageSaveButtonoption);

        infoContainer =  getActivity().findViewById(R.id.chatListItemInfoContaineroption);

        button1 = (ImageView) getActivity().findViewById(R.id.btn1);

        button2 = (ImageView) getActivity().findViewById(R.id.btn2);

        silenceImage = (ImageView) getActivity().findViewById(R.id.silenceImg);

        circularImageView = (RoundedImageView) getActivity().findViewById(R.id.circularImageViewoption);

        // A new adapter is built on every call, but it is only used when the pager has none yet.
        final ViewPagerAdapterEdit adapter = new ViewPagerAdapterEdit();

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Page 1 is the edit page.
                viewPager.setCurrentItem(1, true);
                    }
                });

            if(viewPager.getAdapter() == null){
            viewPager.setAdapter(adapter);
             }

              // show the profile page when the user is complete, else the edit page
              if (user.userName != null && user.email != null ) {
                      // Both the name and the email must be non-null for page 0; for example, a
                      // user with a name but a null email opens on page 1.
                      viewPager.setCurrentItem(0);

              } else {
                  viewPager.setCurrentItem(1);
              }

            // Both views start visible, and the picture branch below hides exactly one of them.
            circularImageView.setVisibility(View.VISIBLE);
            letterView.setVisibility(View.VISIBLE);
            circularImageView.setVisibility(View.VISIBLE);


            // Falls back to the phone number when there is no name. An empty string shows no letter.
            String initial = user.userName != null ? user.userName : user.phoneNumber;
            letterView.setTitleText(initial.substring(0, Math.min(1, initial.length())));
            titleView.setText(user.userName);
            phoneView.setText(user.phoneNumber);
            emailView.setText(user.email);

            nameEdit.setText(user.userName);
            emailEdit.setText(user.email);

            // If no drawable is set after setImageURI, the picture is treated as unloadable. The
            // path is cleared on the in-memory User, which persists only if a later save stores
            // it, and the letter view is left showing.
            if(user.picture != null){
                circularImageView.setImageURI(Uri.parse(user.picture));

                if(circularImageView.getDrawable() != null){
                    letterView.setVisibility(View.GONE);
                }else{
                    user.picture = null;
                    circularImageView.setVisibility(View.GONE);
                }

            }else{
                circularImageView.setVisibility(View.GONE);
            }

            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Nothing is sent unless isFormValid passes; on failure the errors are already
                    // shown on the fields.
                    if (isFormValid()){

                        String version;
                        try {
                            // Any failure to read the version name, not only a missing package,
                            // falls back to the fixed string.
                            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                        } catch (final Exception e) {
                            version = "Android/NA";
                        }
                        // The email is lowercased but not trimmed, and the name is trimmed but not
                        // lowercased. isFormValid checks the trimmed name, so it is never sent empty.
                        user.email=(emailEdit.getText().toString().toLowerCase());
                        user.userName=(nameEdit.getText().toString().trim());
                        user.version = version ;
                        // Shows progress only when the host is MainActivity; the success and
                        // failure callbacks hide it under the same condition.
                        if(getActivity() != null && getActivity() instanceof MainActivity)
                            ((MainActivity) getActivity()).showProgress();
                        // The whole User is sent with its id. Retrofit 1 delivers this callback on
                        // the Android main thread, so the callback below can touch views directly.
                        serviceClient.updateUser(user.iduser,user,
                                new Callback<Boolean>() {
                                    @Override
                                    public void success(final Boolean saved, final Response response) {

                                        if(activity instanceof MainActivity)
                                            ((MainActivity) activity).hideProgress();
                                        // Only a true result persists the changes; a false result
                                        // just hides progress, and the edits stay on the in-memory
                                        // User.
                                        if(saved.equals(true)){
                                            // Saved before the isAdded check, so the local copy is
                                            // updated even if the user has already left the
                                            // screen.
                                            user.save();
                                            // The screen may have been left while the request ran:
                                            // the user is saved, and there is nothing to show.
                                            if(!isAdded())
                                                return;
                                            FunctionHelper.hideKeyboard(getActivity());
                                            // Rebinding shows the new name and email, and since
                                            // both are now non-null the pager moves to page 0.
                                            bindViews();
                                            Toast.makeText(activity,
                                                           getString(R.string.saved),
                                                           Toast.LENGTH_LONG).show();


                                            // restart the activity when the user has no subscriptions yet
                                            if(AccessData.getAllUserSuscriptions().size() == 0){
                                                // Relaunches with the same intent that started the
                                                // activity, so the activity is recreated with its
                                                // original extras.
                                                Intent intent = getActivity().getIntent();
                                                getActivity().finish();
                                                startActivity(intent);

                                            }

                                        }

                                    }

                                    @Override
                                    public void failure(final RetrofitError error) {
                                        if(activity instanceof MainActivity)
                                            ((MainActivity) activity).hideProgress();

                                        // A failure is only logged; the form keeps the typed
                                        // values so the user can press save again.
                                        Log.w("updateuser", error.getMessage());
                                    }

                                }


                        );
                    }

                }

                });
            } catch(Exception e){

        }
    }

    /**
     * Checks both fields without stopping at the first failure, so both errors can be shown at
     * once. The name is checked after trimming, so "  " fails as a required field. The email is
     * checked untrimmed: empty gives the required error, and "abc" gives the not-an-email error.
     */
    private boolean isFormValid() {
        boolean out = true;
        if (nameEdit.getText().toString().trim().length() == 0) {
            out = false;
            nameEdit.setError(getActivity().getResources().getString(R.string.required_field));

        }
        if (emailEdit.getText().toString().length() == 0) {
            out = false;
            emailEdit.setError(getActivity().getResources().getString(R.string.required_field));

        } else if (!FunctionHelper.isValidEmail(emailEdit.getText())) {
            emailEdit.setError(getActivity().getResources().getString(R.string.notemail));
            out = false;
        }
        return out;
    }

    /**
     * Holds the title and icon views of one option row; it is an inner class, and
     * StableArrayAdapter creates it for every row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public ImageView iconView;

        public ViewHolder(View itemView) {
            super(itemView);
            titleText=(TextView)itemView.findViewById(R.id.text1);
            iconView=(ImageView)itemView.findViewById(R.id.imageView);
        }
    }


    /**
     * Adds nothing to the base behaviour; it only calls through.
     */
    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Callback from a row click to the fragment; it receives the clicked row view, which is faded,
     * and the row's title, which picks the action.
     */
    public interface OnItemClickListener {

        void onItemClick(View view, String title);
    }

    /**
     * Binds option titles to rows built from option_list_item; it stores the list it is given and
     * hands each click to the listener set with setListener.
     */
    class StableArrayAdapter extends RecyclerView.Adapter{

        private final ArrayList<String> items;


        OnItemClickListener listener;

        int layoutRes = R.layout.option_list_item;

        public StableArrayAdapter(Context context, ArrayList<String> list) {

            items=list;
        }

        @Override
        public int getItemCount() {
            // One row per title, so the adapter shows exactly the entries of the settings array.
            return items.size();
        }

        public final void setListener(OnItemClickListener listener) {
            this.listener=listener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.option_list_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ViewHolder itemHolder= (ViewHolder) holder;

            // Captured as final for the click listener. The listener is replaced on each bind
            // because holders are recycled, which ensures a click always reports the row's current
            // title.
            final String item = items.get(position);
            itemHolder.titleText.setText(item);
            itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Needs setListener to have been called before any row is clicked.
                    listener.onItemClick(view, item);

                }

            });

            // Chooses an icon by title; a title without a case leaves whatever icon the layout or
            // the recycled holder already had.
            switch (item) {
                case "Sugerencias":
                    itemHolder.iconView.setImageResource(R.drawable.suggestion);
                    break;
                case "Reportar Falla":
                    itemHolder.iconView.setImageResource(R.drawable.bug_report);
                    break;
                case "Aviso de Privacidad":
                    itemHolder.iconView.setImageResource(R.drawable.privacyi);
                    break;
                case "Acerca de":
                    itemHolder.iconView.setImageResource(R.drawable.about);
                    break;
                case "T\u00e9rminos y Condiciones":
                    itemHolder.iconView.setImageResource(R.drawable.terms);
                    break;
                case "Preguntas Frecuentes":
                    itemHolder.iconView.setImageResource(R.drawable.faq);
                    break;
                case "Compartir":
                    itemHolder.iconView.setImageResource(R.drawable.share_help);
                    break;

                case "Suscripciones":
                    itemHolder.iconView.setImageResource(R.drawable.suscripcion);
                    break;
                default:
                    break;
            }


        }




    }
}

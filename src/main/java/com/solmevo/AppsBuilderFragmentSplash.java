/*
 * Drives app start-up from the splash screen: first-run asset extraction, download and integrity
 * check of the app JSON, authentication, and then a chain of start-up steps before launching the
 * first screen. After a successful login, state is set to BEACONS and callback runs the steps as a
 * state machine. Each step's completion sets the next state and calls callback again: beacons,
 * promo popup, mailing list, then DONE, which starts the first activity and sends the service
 * broadcast. The field app is set in onCreate and read by every later step, so onCreate must run
 * before them.
 */
package com.solmevo;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solmevo.AppsBuilderApplication.ABResult;
import com.solmevo.AppsBuilderApplication.OnABAuthListener;
import com.solmevo.AppsBuilderApplication.OnAsyncJSONDownloadCompleteListener;
import com.solmevo.AppsBuilderApplication.OnJobCompleteListener;
import com.solmevo.Other.MessageBar;

import org.json.JSONObject;

public class AppsBuilderFragmentSplash extends Fragment implements OnJobCompleteListener{

    private final String TAG = "AppsBuilderFragmentSplash";
    /**
     * Current start-up step; NONE means no step runs, so callback does nothing until
     * authentication moves it to BEACONS.
     */
    private State state = State.NONE;
    public enum State {NONE, PROMO_POPUP, MAILING_LIST, BEACONS, DONE };

    private AppsBuilderApplication app;
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        JSONManager.getAppJSON(getActivity(), new OnAsyncJSONDownloadCompleteListener() {

            @Override
            public void onAsyncDownloadComplete(JSONObject response) {
                // An app JSON that fails the integrity check shows an error whose button ends the
                // process with status -1.
                if(app.checkForIntegrity(getActivity(), response) != ABResult.SUCCESS)
                {
                    MessageBar mMessageBar = ((AppsBuilderApplication)getActivity().getApplication()).getAbMessageBar(getActivity(), true);
                    mMessageBar.show("Error Loading the App!!\n\rCheck your internet connection!!", "OK", -1, new MessageBar.OnMessageClickListener() {

                        @Override
                        public void onMessageClick() {
                            System.exit(-1);
                        }
                    });
                } else {
                    // The JSON is stored before authentication, which then reads it back from the
                    // application.
                    app.setJsonApp(getActivity(), response);
                    app.checkAuthApp(getActivity(), getView(), app.getJsonApp(getActivity()), new OnABAuthListener() {
                        public void onAuthListener(ABResult r) {
                            // A null auth result closes the activity; FAILED shows a message and
                            // then reveals the auth view if the layout has one.
                            if(r == null){
                                getActivity().finish();
                            } else if(r.equals(ABResult.SUCCESS)){
                                state = State.BEACONS;
                                callback(ABResult.SUCCESS);
                            } else if(r.equals(ABResult.FAILED)){
                                MessageBar mMessageBar = ((AppsBuilderApplication)getActivity().getApplication()).getAbMessageBar(getActivity(), true);
                                mMessageBar.show("Login Failed. Please check your credentials and try again", "OK", -1, new MessageBar.OnMessageClickListener() {

                                    @Override
                                    public void onMessageClick() {
                                        if(getActivity().findViewById(R.id.auth)!=null){
                                            getActivity().findViewById(R.id.auth).setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                            }
                        }
                    }, true);
                }
            }
        });

    }

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        app = (AppsBuilderApplication)getActivity().getApplication();

        // Only on first start: cached content is unzipped from the assets, and only if that fails
        // is the expansion file tried.
        if(app.isFirstStart(getActivity())){
            if(!Utilities.unzipAssetFile(getActivity(), "cache.zip")){
                String packageName = app.getPackageName();
                int versionCode=0;

                try {
                    // If the package lookup fails versionCode stays 0; e.g. versionCode 12 with a
                    // package named com.solmevo gives main.12.com.solmevo.obb.
                    versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode ;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                String obbName = "main." +versionCode + "."+ packageName + ".obb";
                Utilities.unzipObbFile(getActivity(), obbName);
            }
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(R.layout.splashscreen, container, false);
    }

    public void callback(ABResult success) {
        // Every call starts a new thread, and each completed step calls back again, so one thread
        // runs per step; the result argument is never read, only state decides the step.
        new Thread(new Runnable(){
            public void run() {
                switch(state){
                case BEACONS:
                    app.beacons(getActivity(), new OnJobCompleteListener() {
                        public void callback(ABResult success) {
                            state = State.PROMO_POPUP;
                            AppsBuilderFragmentSplash.this.callback(ABResult.SUCCESS);
                        }
                    });
                    break;
                case PROMO_POPUP:
                    app.promoPopup(getActivity(), new OnJobCompleteListener() {
                        public void callback(ABResult success) {
                            state = State.MAILING_LIST;
                            AppsBuilderFragmentSplash.this.callback(ABResult.SUCCESS);
                        }
                    });
                    break;
                case MAILING_LIST:
                    app.mailingList(getActivity(), new OnJobCompleteListener() {
                        public void callback(ABResult success) {
                            state = State.DONE;
                            AppsBuilderFragmentSplash.this.callback(ABResult.SUCCESS);
                        }
                    });
                    break;
                case DONE:
                    // Reset to NONE so a later callback does nothing until authentication sets a
                    // step again.
                    state = State.NONE;
                    app.checkForAuth(getActivity());

                    Intent i = Utilities.getFirstIntentApp(getActivity());
                    Utilities.startActivity(getActivity(), i, true, true);
                    // Sent after the first screen is started, carrying the gcm extra; it is
                    // skipped if the fragment is no longer attached.
                    Intent servicesIntent = new Intent("com.solmevo.intent.action.broadcast");
                    servicesIntent.putExtra("gcm", true);
                    if(getActivity()!=null){
                        getActivity().sendBroadcast(servicesIntent);
                    }
                    break;
                }
            }

        }).start();
    }
}

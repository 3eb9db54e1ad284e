/*
 * Runs a show mode that plays eight raw audio tracks through the native ShowLib player. The audio
 * is mutated once a second while the fragment is resumed. If the device's RGB program is off on
 * start, it is switched on, and switched back on detach only when this fragment started it.
 * onAttach must supply api before onCreateView, and handler is created in onCreateView before
 * onResume uses it.
 */
package com.zaltefen.SolAndroid.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.zaltefen.SolAndroid.Activity.NewHomeActivity;
import com.zaltefen.SolAndroid.Communication.SolAPI;
import com.zaltefen.SolAndroid.Helpers.SolEntity;
import com.zaltefen.SolAndroid.R;
import com.zaltefen.SolAndroid.ShowMode.ShowLib;
import com.zaltefen.SolAndroid.ShowMode.ShowView;

import java.io.IOException;

/**
 * The host activity must implement ShowmodeFragmentListener and also be a NewHomeActivity.
 */
public class ShowmodeFragment extends Fragment {


    private ShowView showView;
    private Handler handler;
    private SolEntity entity;

    private SolAPI api;

    private static IntentFilter bleIntentFilter;

    /**
     * Built once and shared by every instance of this fragment.
     */
    private static IntentFilter getGattUpdateIntentFilter() {
        if (bleIntentFilter == null) {
            bleIntentFilter = new IntentFilter();
        }
        return bleIntentFilter;
    }

    public static ShowmodeFragment newInstance() {
        ShowmodeFragment fragment = new ShowmodeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ShowmodeFragment() {
    }

    // BLE
    private final BroadcastReceiver mBluetoothLeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getAction();
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_showmode, container, false);

        entity = SolEntity.getInstance();
        initGUI(view);
        startShowMode();
        startRainbowMoodTheme();
        return view;
    }

    private void initGUI(View view) {
        showView = view.findViewById(R.id.showView);
    }


    /**
     * Calls ShowLib.mutateAudio once a second; onPause removes it and onResume posts it again.
     */
    private Runnable audioMutate = new Runnable() {
        @Override
        public void run() {
            ShowLib.mutateAudio();
            handler.postDelayed(this, 1000);
        }
    };
    boolean playing = false;
    /**
     * True only when startRainbowMoodTheme switched the program on; onDetach reads it.
     */
    private boolean rainbowStarted = false;
    private void startShowMode(){
        String nativeSampleRate = "44100";
        String nativeSampleBufSize ="512";

        // 44100 and 512 are used when the platform is older than API 17 or returns null for either
        // property.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            nativeSampleRate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            nativeSampleBufSize =am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        }
        if (nativeSampleRate==null) nativeSampleRate="44100";
        if (nativeSampleBufSize==null) nativeSampleBufSize="512";

        int[] resid = new int[]{R.raw.bass,R.raw.chord,
                R.raw.fx1,R.raw.fx2,
                R.raw.melody1,R.raw.melody2,
                R.raw.perc1,R.raw.perc2};
        int [] offsets = new int[resid.length*2];
        int []lengths = new int[offsets.length];

        AssetFileDescriptor afd ;
        // Each raw track's offset and length within the package file are recorded. The descriptor
        // is then closed, since the native player opens the package resource path itself.
        for(int i=0; i<resid.length;++i) {
            afd=getResources().openRawResourceFd(resid[i]);
            offsets[i] =(int) afd.getStartOffset();
            lengths[i] = (int)afd.getLength();
            try {
                afd.getParcelFileDescriptor().close();
            } catch (IOException e) {
                Log.d("","Close error.");
            }
        }

        ShowLib.AudioPlayer(Integer.parseInt(nativeSampleRate),Integer.parseInt(nativeSampleBufSize), getActivity().getPackageResourcePath(),offsets,lengths,resid.length);

        // Playback starts before the first mutation, which is posted 1 s later.
        ShowLib.onPlayPause(true);

        handler = new Handler();
        handler.postDelayed(audioMutate, 1000);
    }

    /**
     * The program is switched only when it reads 0, and onDetach switches it back only when this
     * fragment switched it on, so this one call is used both ways.
     */
    private void startRainbowMoodTheme(){
        if(entity.getRgbProgram() == 0){
            api.rgbProgramOnOff();
            rainbowStarted = true;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            parentActivityCallback = (ShowmodeFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ShowmodeFragmentListener");
        }

        api = ((NewHomeActivity) activity).getSolApi();

        ContextCompat.registerReceiver(activity, mBluetoothLeReceiver, getGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the chain posted by startShowMode before posting again, so only one repeating
        // chain runs.
        handler.removeCallbacks(audioMutate);
        handler.postDelayed(audioMutate, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops mutation while paused; onResume starts it again.
        handler.removeCallbacks(audioMutate);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The program is turned off again only if this fragment turned it on and the entity still
        // reports it running.
        if(rainbowStarted && entity.getRgbProgram() > 0){
            api.rgbProgramOnOff();
        }
        ShowLib.onPlayPause(false);
        // onPause has already removed the mutate callbacks by this point in the lifecycle.
        handler = null;
        parentActivityCallback = null;

        getActivity().unregisterReceiver(mBluetoothLeReceiver);
    }

    private ShowmodeFragmentListener parentActivityCallback;

    public interface ShowmodeFragmentListener {
    }

}

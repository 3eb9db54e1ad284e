/*
 * Shows the air-treatment controls of a connected unit and keeps them in step with shared device
 * state. Once attached, it polls the device through the host activity's SolAPI on a 1.5 s Handler
 * loop. A GUI_UPDATE broadcast copies values from the SolEntity singleton onto the toggle buttons
 * and circular sliders. The ionizer, scent and UV toggles send on/off commands directly, while the
 * three reset buttons and the scent-period button are handed to the host activity through
 * AirManagementFragmentListener. Opening the period picker pauses polling until a NEW_SCR_VALUE
 * broadcast restarts it.
 */
package com.zaltefen.SolAndroid.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;

import com.zaltefen.SolAndroid.Activity.NewHomeActivity;
import com.zaltefen.SolAndroid.Communication.SolAPI;
import com.zaltefen.SolAndroid.CustomControls.CircularSeekBar;
import com.zaltefen.SolAndroid.CustomControls.ToggleButton;
import com.zaltefen.SolAndroid.Helpers.SolEntity;
import com.zaltefen.SolAndroid.R;

import java.util.ArrayList;

public class AirManagementFragment extends Fragment
{
	private static IntentFilter bleIntentFilter;
	/**
	 * Builds the filter once and reuses it for every instance. It admits only GUI_UPDATE, which
	 * refreshes the controls, and NEW_SCR_VALUE, which restarts polling.
	 */
	private static IntentFilter getGattUpdateIntentFilter()
	{
		if (bleIntentFilter == null)
		{
			bleIntentFilter = new IntentFilter();
			bleIntentFilter.addAction("com.zaltefen.SolAndroid.GUI_UPDATE");
			bleIntentFilter.addAction("com.zaltefen.SolAndroid.NEW_SCR_VALUE");
		}
		return bleIntentFilter;
	}

	private ToggleButton ionizatorButton;
	private ToggleButton airScentingButton;
	private ToggleButton uvLampButton;
	private Button uvLampResetButton;
	private Button silverTextileResetButton;
	private Button waterBowlResetButton;
	private Button airScentingPeriodButton;
	private Spinner airScentingPeriodSpinner;
	private CircularSeekBar airScentingSlider;
	private CircularSeekBar uvLampSlider;
	private CircularSeekBar textileSlider;
	private CircularSeekBar waterSlider;
	/**
	 * Labels for the scent period picker, one per 5-minute step from "BY 5 MINS" to "BY 250 MINS"
	 * (50 entries), so index n holds 5*(n+1) minutes.
	 */
	private ArrayList<String> scentItems;

	/**
	 * Handler on the creating thread, made lazily by startStatusTimer and used both to post and to
	 * cancel statusTimer.
	 */
	private Handler mHandler;
	/**
	 * Position in the 10-step polling cycle that checkStatus walks through. It is reset to 0 when
	 * the view is created.
	 */
	private int timerCount;

	private SolEntity entity;
	private SolAPI api;

	public AirManagementFragment()
	{
	}

	/**
	 * Host activity, set in onAttach and cleared in onDetach. The reset and period button
	 * listeners call it.
	 */
	private AirManagementFragmentListener parentActivityCallback;

	/**
	 * Callbacks the host activity must implement, since onAttach rejects an activity that does
	 * not. The period callback receives an adapter already filled with the scent labels.
	 */
	public interface AirManagementFragmentListener
	{
		void uvLampResetPressed();

		void silverTextileResetPressed();
		
		void waterBowlResetPressed();

		void airScentingPeriodButtonPressed(ArrayAdapter listAdapter);
	}

	public static AirManagementFragment newInstance()
	{
		AirManagementFragment fragment = new AirManagementFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View fragmentView = inflater.inflate(R.layout.fragment_air_management,
				container, false);
		scentItems = new ArrayList<String>();
		// The labels are filled before initGUI runs, because the period button's click listener
		// builds its adapter from this list.
		for (int i = 5; i <= 250; i += 5)
		{
			scentItems.add("BY " + i + " MINS");
		}

		initGUI(fragmentView);
		timerCount = 0;
		entity = SolEntity.getInstance();
		// Replaces the chain startStatusTimer in onAttach began, so one chain runs per fragment.
		startStatusTimer();
		// Shows the stored scent period by dividing it by 5 and subtracting one to index the
		// labels. For example, 25 gives index 4, "BY 25 MINS", and 27 rounds down to the same
		// label. A value of zero or less leaves the layout's text.
		if (entity.getScentProg() > 0)
			airScentingPeriodButton.setText(scentItems.get((entity.getScentProg() / 5) - 1));
		return fragmentView;
	}

	private void initGUI(View view)
	{
		// initialize buttons and sliders
		ionizatorButton = view.findViewById(R.id.ionizerButton);
		ionizatorButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ionizatorButtonPressed();
			}
		});
		airScentingButton = view.findViewById(R.id.airScentingButton);
		airScentingButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				airScentingButtonPressed();
			}
		});
		uvLampButton = view.findViewById(R.id.uvLampButton);
		uvLampButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				uvLampButtonPressed();
			}
		});
		uvLampResetButton = view.findViewById(R.id.uvLampResetButton);
		uvLampResetButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				parentActivityCallback.uvLampResetPressed();
			}
		});
		silverTextileResetButton = view.findViewById(R.id.silverTextileResetButton);
		silverTextileResetButton.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				parentActivityCallback.silverTextileResetPressed();
			}
		});
		waterBowlResetButton = view.findViewById(R.id.waterBowlResetButton);
		waterBowlResetButton.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				parentActivityCallback.waterBowlResetPressed();
			}
		});
		airScentingPeriodButton = view.findViewById(R.id.airScentingPeriodButton);
		airScentingPeriodButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A fresh adapter is made per click, wrapping the same scentItems list and using
				// the dropdown layout for the picker the activity shows.
				ArrayAdapter<String> modesAdapter = new ArrayAdapter<String>(
						getActivity(), android.R.layout.simple_spinner_item,
						scentItems);
				modesAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				parentActivityCallback
						.airScentingPeriodButtonPressed(modesAdapter);
				// Polling stays paused while the period is chosen. The NEW_SCR_VALUE branch of the
				// receiver starts it again.
				stopStatusTimer();
			}
		});
		airScentingSlider = view.findViewById(R.id.airScentingSlider);
		// All four circular sliders are turned by 180 degrees in the same way.
		airScentingSlider.setRotation(180);
		uvLampSlider = view.findViewById(R.id.uvLampSlider);
		uvLampSlider.setRotation(180);

		textileSlider = view.findViewById(R.id.silverTextileSlider);
		textileSlider.setRotation(180);
		
		waterSlider = view.findViewById(R.id.waterBowlSlider);
		waterSlider.setRotation(180);
	}

	private void ionizatorButtonPressed()
	{
		api.ionOnOff();
	}

	private void airScentingButtonPressed()
	{
		api.scentOnOff();
	}

	private void uvLampButtonPressed()
	{
		api.uvOnOff();
	}

	/**
	 * Creates the Handler on first use, then cancels any pending tick so only one self-posting
	 * chain exists. The first tick runs at once instead of after a delay.
	 */
	private void startStatusTimer()
	{
		if (mHandler == null)
			mHandler = new Handler();
		stopStatusTimer();
		statusTimer.run();
	}

	private void stopStatusTimer()
	{
		mHandler.removeCallbacks(statusTimer);
	}

	/**
	 * Each run polls once and reposts itself 1500 ms later, repeating until stopStatusTimer
	 * removes the pending post.
	 */
	Runnable statusTimer = new Runnable()
	{
		@Override
		public void run()
		{
			checkStatus();
			mHandler.postDelayed(statusTimer, 1500);
		}
	};

	/**
	 * Picks the request by cycle position: step 0 asks for the air-management statuses, step 1 for
	 * the main status bulk, and steps 2 to 9 for the module, after which the count returns to 0.
	 * At 1.5 s per tick, each status request repeats every 15 s and module queries fill the other
	 * eight ticks.
	 */
	private void checkStatus()
	{
		if (timerCount == 0)
		{
			api.getAirManagementStatuses();
		} else if (timerCount == 1)
		{
			api.getMainStatusBulk();
		} else if (timerCount >= 2)
		{
			api.getModule();
		}
		timerCount++;
		if (timerCount == 10)
		{
			timerCount = 0;
		}
	}

	/**
	 * Copies SolEntity values onto the controls. When the unit reports ionizer or scent disabled,
	 * that button is marked not available and disabled, and the scent slider drops to 0. UV has no
	 * such check and always shows its state. A toggle is selected only when its value equals 1.
	 */
	private void updateSliders()
	{

		if (!entity.isIonEnabled())
		{
			ionizatorButton.notAvailable();
			ionizatorButton.setEnabled(false);
		} else
		{
			ionizatorButton.setEnabled(true);
			if (entity.getIon() == 1)
			{
				ionizatorButton.select();
			} else
			{
				ionizatorButton.deselect();
			}

		}
		if (!entity.isScentEnabled())
		{
			airScentingButton.notAvailable();
			airScentingButton.setEnabled(false);
			airScentingSlider.setProgress(0);
		} else
		{
			airScentingButton.setEnabled(true);
			if (entity.getScent() == 1)
			{
				airScentingButton.select();
			} else
			{
				airScentingButton.deselect();
			}
			airScentingSlider.setProgress(entity.getScentFuel());

		}
		if (entity.getUv() == 1)
		{
			uvLampButton.select();
		} else
		{
			uvLampButton.deselect();
		}
		uvLampSlider.setProgress(entity.getUvCount());

		// The silver-textile slider is driven by the operating hours.
		textileSlider.setProgress(entity.getOperatingHours());
		
		waterSlider.setProgress(entity.getWaterCount());
	}

	/**
	 * Runs before onCreateView, so api is set before the view code polls with it. The activity
	 * must implement AirManagementFragmentListener, or a ClassCastException naming it is thrown.
	 * It must also be a NewHomeActivity to supply the SolAPI. The receiver is registered as not
	 * exported, so it takes only broadcasts from this app.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			parentActivityCallback = (AirManagementFragmentListener) activity;
		} catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString()
					+ " must implement AirManagementFragmentListener");
		}
		api = ((NewHomeActivity) activity).getSolApi();
		startStatusTimer();
		ContextCompat.registerReceiver(activity, mBluetoothLeReceiver,
				getGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		stopStatusTimer();
		parentActivityCallback = null;
		// Pairs with the registration in onAttach. Polling was already cancelled above, before the
		// host reference is dropped.
		getActivity().unregisterReceiver(mBluetoothLeReceiver);
	}

	private final BroadcastReceiver mBluetoothLeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// GUI_UPDATE redraws the controls and the period label from SolEntity. NEW_SCR_VALUE
			// resumes the polling that the period button paused.
			if (intent.getAction().equals("com.zaltefen.SolAndroid.GUI_UPDATE"))
			{
				updateSliders();
				if (entity.getScentProg() > 0)
					airScentingPeriodButton.setText(scentItems.get((entity.getScentProg() / 5) - 1));
			} else if (intent.getAction().equals("com.zaltefen.SolAndroid.NEW_SCR_VALUE"))
			{
				startStatusTimer();
			}

		}
	};
}

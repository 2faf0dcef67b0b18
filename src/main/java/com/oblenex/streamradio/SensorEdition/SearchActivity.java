package com.oblenex.streamradio.SensorEdition;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblenex.streamradio.CustomApplication;
import com.oblenex.streamradio.PlayerService;
import com.oblenex.streamradio.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

import unnamed.DigitPair;
import unnamed.AppUtils;
import unnamed.AccessibilityHelper;
import unnamed.BaseActivity;
import unnamed.Credentials;
import unnamed.FavoriteDialog;
import unnamed.Playlist;
import unnamed.PlaylistManager;
import unnamed.StationSimple;
import unnamed.ToastUtil;

public class SearchActivity extends BaseActivity {
	
	Button seekGoButton;
	public static final String ACTION_SELECT_STATION = CustomApplication.PACKAGE_NAME + ".action.SELECT_STATION";
	private Context context;
	private ListView seekList;
	private EditText seekBar;
	private TextView seekResultView;
	private PlayerService.PlayerBinder playerBinder;
	private ServiceConnection serviceConnection;
	MediaControllerCompat mediaController;
	private boolean bound = false;
	private MediaCallback mediaCallback = new MediaCallback();
	private PlaylistManager.PlaylistListener favoritesListener = null;
	StationSimple[] stations = null;
	private StationSimple[] filteredStations = null;
	StationAdapter stationAdapter = null;
	private int currentStationId = -1;
	private int requestCode = -1;
	private FavoriteDialog favoriteDialog = FavoriteDialog.create();
	boolean addingFavorite = false;
	private String searchText = null;
	private boolean filtering = false;
	boolean autoPlayPending = false;
	private boolean finishing = false;
		
	@TargetApi(Build.VERSION_CODES.M)
	private int resolveColor(int resId, int defaultColor){		
		if (context == null || resId < 0)
			return defaultColor;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return context.getResources().getColor(resId);
		else
			return context.getResources().getColor(resId, context.getTheme());
	}
	
	private int indexOfStation(long stationId){
		if (stationId < 0)
			return -1;
		if (this.stations == null || this.stations.length == 0)
			return -1;
		for (int i = 0; i < stations.length; i++){
			StationSimple station = this.stations[i];
			if (station != null && !station.isIncomplete() && station.id == stationId)
				return i;
		}
		return -1;
	}
	
	private void postTitle(final String message){
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run(){
				showMessage(false,
						(message == null || message.isEmpty())?
								getString(R.string.title_search_activity) : message);
				setTitle(R.string.title_search_activity);
			}
		}, 150);
	}
	
	private void postSearchResult(final boolean autoPlay){		
		if (this.finishing)
			return;
		
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run(){
				final SelectionEvent state = new SelectionEvent();
				state.stationId = (autoPlay && stationAdapter != null)?
						(int)stationAdapter.selectedId : currentStationId;
				state.requestCode = requestCode;
				state.selected = autoPlay;
				EventBus.getDefault().postSticky(state);
			}
		}, 500);
	}
	
	private boolean showMessageRes(int messageId){
		
		try{
			return showMessage(true, this.getString(messageId));
		} catch (Exception e){
			return false;
		}
	}
	
	private boolean showMessage(boolean showToast, String message){
		if (TextUtils.isEmpty(message))
			return false;
		
		if (showToast)
			return ToastUtil.showCenteredToast(context, message);
		else
			return AccessibilityHelper.announce(context, message);
	}
	
	private boolean pauseIfPlaying(){
		if (this.mediaController == null)
			return false;
		
		if (mediaCallback.playing){
			this.mediaController.getTransportControls().pause();
			return true;
		}else {
			return false;
		}
	}
	
	@Override
	public void onBackPressed(){
		this.showMessage(false, "\u0000");
		
		if (!this.finishing){
			pauseIfPlaying();
			this.postSearchResult(false);
			((CustomApplication)this.getApplication())
				.getFavoritesStore().listener = null;
			this.favoritesListener = null;
			this.finishing = true;
			finish();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
				
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.getSupportActionBar().hide();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			this.getWindow().setNavigationBarColor(resolveColor(R.color.background_color, Color.BLACK));
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.search_sensor);
		
		this.context = this;
		this.seekList = findViewById(R.id.lvSeekList);
		this.seekBar = findViewById(R.id.etSeekBar);
		this.seekResultView = findViewById(R.id.tvSeekResult);
		this.seekGoButton = findViewById(R.id.btnSeekGo);
		
		final Intent intent = getIntent();
		if (intent == null || !SearchActivity.ACTION_SELECT_STATION.equals(intent.getAction())){
			
			this.stations = new StationSimple[0];
			this.requestCode = -1;
		}else {
			
			this.stations = ((CustomApplication)this.getApplication())
					.getStationStore().getAllStations(true);
			this.currentStationId = intent.getIntExtra(
					"current_playlist_station_id", -1);
			this.requestCode = intent.getIntExtra(
					"request_code", -1);
		}
		
		if (stations == null || stations.length == 0)
			this.filteredStations = new StationSimple[0];
		else
			this.filteredStations = Arrays.copyOf(stations, stations.length);
		this.stationAdapter = new StationAdapter(this.filteredStations);
		this.seekList.setAdapter(stationAdapter);
		this.seekList.setLongClickable(true);
		
		this.seekList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id){
				
				SearchActivity.this.autoPlayPending = false;

				if (SearchActivity.this.filteredStations != null
						&& SearchActivity.this.filteredStations.length != 0){
					
					if (SearchActivity.this.mediaController != null){
						
						CustomApplication appState = (CustomApplication)
								SearchActivity.this.getApplication();
						int soundResId;
						int stationPosition = SearchActivity.this.indexOfStation(id);
						if (stationPosition < 0
								|| stationPosition >= SearchActivity.this.stations.length){
							SearchActivity.this.seekGoButton.setEnabled(false);
							soundResId = R.raw.disabled;
						}
						else if ((SearchActivity.this.stationAdapter == null
								|| SearchActivity.this.mediaCallback.playing)
								&& id == SearchActivity.this.stationAdapter.selectedId){
							SearchActivity.this.mediaController.getTransportControls().stop();
							soundResId = R.raw.stop;
						}else {
							
							Bundle streamExtras = new Bundle();
							final String stationName = SearchActivity.this.stations[stationPosition].name;
							streamExtras.putBoolean("autoplay", true);
							SearchActivity.this.mediaController.getTransportControls().playFromMediaId(
									String.valueOf(id), streamExtras);
							soundResId = R.raw.play;
							SearchActivity.this.showMessage(false,
									TextUtils.isEmpty(stationName)?
											SearchActivity.this.getString(R.string.msg_empty)
											: stationName);
						}
						appState.playSound(soundResId);
					}
				}
				
				if (SearchActivity.this.stationAdapter != null)
					SearchActivity.this.stationAdapter.selectedId = id;
				SearchActivity.this.seekList.invalidateViews();
			}
		});
		
		this.seekList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, final long id){
				if (SearchActivity.this.addingFavorite
						|| SearchActivity.this.favoriteDialog == null
						|| SearchActivity.this.stationAdapter == null
						|| SearchActivity.this.filteredStations == null
						|| SearchActivity.this.filteredStations.length == 0){
					return false;
				}
				
				if (id < 0)
					return false;				
				final int pageIndex = (int)id / 10;
				final int stationIndex = (int)id % 10;
				final Playlist page =
						((CustomApplication) SearchActivity.this.getApplication()).getPage(pageIndex);
				if (page == null
						|| stationIndex < 0
						|| stationIndex >= page.stations.size())
					return false;			
				final Credentials credentials = page.getStation(stationIndex);
				if (credentials == null || credentials.isIncomplete())
					return false;		
				if (SearchActivity.this.stationAdapter.selectedId != id){
					SearchActivity.this.showMessageRes(R.string.msg_station_unselected);
					return true;					
				}
				
				if (((CustomApplication) SearchActivity.this.getApplication()).getFavoritesStore()
						.containsUrl(credentials.url)){ // duplicate check
					final DigitPair favoritePosition =
							((CustomApplication) SearchActivity.this.getApplication()).getFavoritesStore()
								.findPosition(credentials.url);
					showMessage(true,
							getString(R.string.dialog_favorite_exists,
									favoritePosition.tens + 1, (favoritePosition.units + 1) % 10));
					return true;
				}
				
				SearchActivity.this.addingFavorite = SearchActivity.this.favoriteDialog.show(
						SearchActivity.this,
						getString(R.string.dialog_add_favorite_title),
						getString(R.string.dialog_add_favorite_message, credentials.name));

				if (SearchActivity.this.addingFavorite){
					SearchActivity.this.autoPlayPending = SearchActivity.this.pauseIfPlaying();
					SearchActivity.this.setTitle(null);
					((CustomApplication)SearchActivity.this.getApplication())
							.playSound(R.raw.favorites_in_open);
				}
				SearchActivity.this.favoriteDialog.listener = new FavoriteDialog.ConfirmListener(){
					@Override
					public void onConfirm(boolean isConfirmed){
						
						SearchActivity.this.addingFavorite = false;				
						
						if (isConfirmed){
							((CustomApplication)SearchActivity.this.getApplication())
									.getFavoritesStore().appendStation(credentials);
							return;
						}
						
						SearchActivity.this.showMessageRes(R.string.dialog_result_cancel);
						boolean autoPlay = SearchActivity.this.autoPlayPending;
						if (SearchActivity.this.stationAdapter == null)
							return;							
						final int stationPosition = (int)SearchActivity.this.stationAdapter.selectedId;
						
						SearchActivity.this.autoPlayPending = false;
						
						if (!SearchActivity.this.addingFavorite
								&& SearchActivity.this.mediaController != null){
							
							SearchActivity.this.seekGoButton.setEnabled(false);
							int stationIndex = SearchActivity.this.indexOfStation(stationPosition);
							if (stationIndex >= 0
									&& stationIndex < SearchActivity.this.stations.length){
								
								Bundle streamExtras = new Bundle();
								final String stationName = SearchActivity.this.stations[stationIndex].name;
								streamExtras.putBoolean("autoplay", autoPlay);
								SearchActivity.this.mediaController.getTransportControls().playFromMediaId(
										String.valueOf(stationPosition), streamExtras);
								SearchActivity.this.showMessage(false,
										TextUtils.isEmpty(stationName)?
												SearchActivity.this.getString(R.string.msg_empty)
												: stationName);
							}
						}
					}
				};
				
				return true;
			}
		});
		
		this.seekBar.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		this.seekBar.setFilters(new InputFilter[] {
				new InputFilter.LengthFilter(50)
		});
		this.seekBar.setText(this.searchText);
		this.filtering = false;
		this.seekBar.addTextChangedListener(new TextWatcher(){
			
			private String previousText;
			
			@Override
			public void afterTextChanged(Editable s){
				
				if (SearchActivity.this.filtering){
					s.clear();
					if (previousText != null)
						s.append(previousText);
					SearchActivity.this.seekBar.setText(s);
				}else {
				
					SearchActivity.this.searchText = s.toString();
					final int minSearchLength = 1;
					String query = SearchActivity.this.searchText;
					int length = 0;
					String message;
					
					if (SearchActivity.this.stations == null
							|| SearchActivity.this.stations.length == 0)
						return;
					SearchActivity.this.seekGoButton.setEnabled(false);
					SearchActivity.this.filtering = true;
					if (query != null
							&& query.length() >= minSearchLength){
						
						query = query.replace('\u0401', '\u0415');
						query = query.replace('\u0451', '\u0435');
						query = Pattern.quote(query);
						
						final Pattern pattern =
								Pattern.compile("\\p{Zs}+" + query,
										Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
						final List<StationSimple> foundResults =
								new ArrayList<StationSimple>();
						for (StationSimple station : SearchActivity.this.stations){
							if (station == null
									|| station.isIncomplete()
									|| station.name == null)
								continue;
							String stationName = station.name;
							stationName = stationName.replace('\u0401', '\u0415');
							stationName = stationName.replace('\u0451', '\u0435');
							stationName = MessageFormat.format(" {0}", stationName);
							if (!pattern.matcher(stationName).find())
								continue;
							foundResults.add(station);
						}
						
						SearchActivity.this.filteredStations =
								foundResults.toArray(new StationSimple[foundResults.size()]);
						length = SearchActivity.this.filteredStations.length;
						message = getString(R.string.msg_search_seek_result, length);
					}else {
						
						SearchActivity.this.filteredStations = new StationSimple[0];
						length = SearchActivity.this.filteredStations.length;
						message = getString(R.string.msg_search_select_empty);
					}
					
			    	SearchActivity.this.seekResultView.setText(String.valueOf(length));
			    	SearchActivity.this.seekResultView.setContentDescription(message);
			    	SearchActivity.this.postTitle(message);
			    	
					StationAdapter adapter = SearchActivity.this.stationAdapter;
					if (adapter != null){
						
						adapter.items = (SearchActivity.this.filteredStations != null)?
								Arrays.copyOf(SearchActivity.this.filteredStations, SearchActivity.this.filteredStations.length)
								: new StationSimple[0];
						adapter.notifyDataSetChanged();
					}
					
					SearchActivity.this.filtering = false;
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){				
				previousText = s.toString();
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){				
			}
		});
		
		this.seekGoButton.setEnabled(false);
		this.seekGoButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){

				SearchActivity.this.showMessage(false, "\u0000");
				if (!SearchActivity.this.finishing){
					SearchActivity.this.pauseIfPlaying();
					SearchActivity.this.postSearchResult(
						(SearchActivity.this.stationAdapter != null
							&& SearchActivity.this.stationAdapter.selectedId > -1)? true : false);
					((CustomApplication)SearchActivity.this.getApplication())
						.getFavoritesStore().listener = null;
					SearchActivity.this.favoritesListener = null;
					SearchActivity.this.finishing = true;
					SearchActivity.this.finish();
				}
			}
		});
		
		this.serviceConnection = new ServiceConnection(){
			@Override
			public void onServiceConnected(ComponentName componentName, IBinder iBinder){
				
				SearchActivity.this.playerBinder = (PlayerService.PlayerBinder) iBinder;
				try {
					SearchActivity.this.mediaController =
						new MediaControllerCompat(SearchActivity.this.context, SearchActivity.this.playerBinder.getSessionToken());
					SearchActivity.this.mediaController.registerCallback(SearchActivity.this.mediaCallback);
					SearchActivity.this.mediaCallback.onPlaybackStateChanged(SearchActivity.this.mediaController.getPlaybackState());
					SearchActivity.this.mediaCallback.onMetadataChanged(SearchActivity.this.mediaController.getMetadata());
					SearchActivity.this.mediaCallback.onExtrasChanged(SearchActivity.this.mediaController.getExtras());
					SearchActivity.this.bound = true;
				} catch (Exception e){
					SearchActivity.this.mediaController = null;
				}
			}
			
			@Override
			public void onServiceDisconnected(ComponentName componentName){
				
				SearchActivity.this.playerBinder = null;
				if (SearchActivity.this.mediaController != null){
					SearchActivity.this.mediaController.unregisterCallback(SearchActivity.this.mediaCallback);
					SearchActivity.this.mediaController = null;
				}
			}
		};
		
		this.favoritesListener = new PlaylistManager.PlaylistListener(){				
			@Override
			public void onRefresh(){}

			@Override
			public void onSaved(boolean isSuccess){}
			
			@Override
			public void onLoaded(int result,  Credentials[] loadedStations){
				if (result != 1
						|| loadedStations == null
						|| loadedStations.length != 1){
					SearchActivity.this.showMessage(true, getString(R.string.dialog_result_unsuccess));
					((CustomApplication)SearchActivity.this.getApplication())
						.playSound(R.raw.unsuccess);
					SearchActivity.this.autoPlayPending = false;
				}else{ // result is 1
					// Show completed message
					DigitPair position = ((CustomApplication)SearchActivity.this.getApplication())
						.getFavoritesStore().findPosition(loadedStations[0].url);
					SearchActivity.this.showMessage(true,
							getString(R.string.dialog_add_favorite_success,
									loadedStations[0].name, position.tens + 1, (position.units + 1) % 10));
					((CustomApplication)SearchActivity.this.getApplication())
						.playSound(R.raw.favorites_in_success);					
					// Resume Autoplay
					boolean autoPlay = SearchActivity.this.autoPlayPending;
					StationAdapter adapter = SearchActivity.this.stationAdapter;
					if (adapter == null)
						return;					
					int stationPosition = (int)SearchActivity.this.stationAdapter.selectedId;
					
					SearchActivity.this.autoPlayPending = false;
					
					if (!SearchActivity.this.addingFavorite
							&& SearchActivity.this.mediaController != null){
						
						SearchActivity.this.seekGoButton.setEnabled(false);
						int stationIndex = SearchActivity.this.indexOfStation(stationPosition);
						if (stationIndex >= 0
								&& stationIndex < SearchActivity.this.stations.length){
							
							Bundle streamExtras = new Bundle();
							final String stationName = SearchActivity.this.stations[stationIndex].name;
							streamExtras.putBoolean("autoplay", autoPlay);
							SearchActivity.this.mediaController.getTransportControls().playFromMediaId(
									String.valueOf(stationPosition), streamExtras);
							SearchActivity.this.showMessage(false,
									TextUtils.isEmpty(stationName)?
											SearchActivity.this.getString(R.string.msg_empty)
											: stationName);
						}
					}
					
				}
			} // onLoaded
		}; //favoritesListener
		
		((CustomApplication)this.getApplication())
			.getFavoritesStore().listener = this.favoritesListener;

		this.seekBar.post(new Runnable() {
			@Override
			public void run() {
				SearchActivity.this.searchText = null;
				SearchActivity.this.seekBar.requestFocus();
				
				if (!AppUtils.isServiceRunning(context)) // then start service
					PlayerService.start(context);
				
				Intent serviceIntent = new Intent(context, PlayerService.class);
				SearchActivity.this.bound = context.bindService(serviceIntent, serviceConnection, BIND_IMPORTANT);
			}
		});
	}
	
	@Override
	public void onDestroy(){
		// The favorites store outlives this screen: its listener must not keep it.
		PlaylistManager favorites = ((CustomApplication) getApplication()).getFavoritesStore();
		if (favorites.listener == this.favoritesListener)
			favorites.listener = null;
		this.playerBinder = null;
		if (this.mediaController != null)
			this.mediaController.unregisterCallback(this.mediaCallback);
		this.mediaController = null;
		if (this.bound)
			this.context.unbindService(this.serviceConnection);
		this.bound = false;
		super.onDestroy();
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	/*
	 * Адаптер списка найденных станций
	 */
	final class StationAdapter extends ArrayAdapter {
		
		StationSimple[] items = null;
		long selectedId = -1;
		
		public StationAdapter(StationSimple[] items){			
			super(context, R.layout.list_item_2_sensor, items);
			
			this.items = (items != null)?
					Arrays.copyOf(items, items.length) : new StationSimple[0];
			this.selectedId = -1;
		}
		
		@Override
		public int getCount(){
			return this.items.length;
		}
		
		@Override
		public Object getItem(int position){
			return this.items[position];
		}
		
		@Override
		public long getItemId(int position){
			final StationSimple station = this.items[position];
			return (station != null)? station.id : -1;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			
			if (convertView == null){
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.list_item_2_sensor, parent, false);
			}
			
			final StationSimple station = this.items[position];
			final boolean checked = (station != null && this.selectedId > -1
					&& station.id == this.selectedId)? true : false;
			final String title;
			final String summary;
			if (station != null){
				title = station.name;
				summary = station.page;
			}else {
				title = SearchActivity.this.context.getString(R.string.msg_empty);
				summary = SearchActivity.this.context.getString(R.string.msg_empty);
			}
			
			LinearLayout itemView = convertView.findViewById(R.id.llListItem);
			TextView titleView = convertView.findViewById(R.id.tvItemTitle);
			TextView summaryView = convertView.findViewById(R.id.tvItemSummary);
			titleView.setFocusable(false);
			titleView.setFocusableInTouchMode(false);
			summaryView.setFocusable(false);
			summaryView.setFocusableInTouchMode(false);
			itemView.setFocusable(false);
			itemView.setFocusableInTouchMode(false);
			
			if (checked){
				
				titleView.setText(SearchActivity.this.context.getString(R.string.list_item_selected, title));
				titleView.setTextColor(resolveColor(R.color.checked_color, Color.CYAN));
				summaryView.setText(SearchActivity.this.context.getString(R.string.list_item_summary, summary));
				summaryView.setTextColor(resolveColor(R.color.checked_color, Color.CYAN));
				itemView.setContentDescription(SearchActivity.this.context.getString(R.string.list_item_description,
						SearchActivity.this.context.getString(R.string.item_selected, title), summary));
			}else {
				
				titleView.setText(title);
				titleView.setTextColor(resolveColor(R.color.text_color, Color.WHITE));
				summaryView.setText(SearchActivity.this.context.getString(R.string.list_item_summary, summary));
				summaryView.setTextColor(resolveColor(R.color.text_color, Color.WHITE));
				itemView.setContentDescription(SearchActivity.this.context.getString(R.string.list_item_description, title, summary));
			}
			
			return convertView;
		}
		
		@Override
		public boolean areAllItemsEnabled(){
			return true;
		}
		
		@Override
		public boolean isEnabled(int position){
			return true;
		}
		
	} // StationAdapter
	
	final class MediaCallback extends MediaControllerCompat.Callback {
		
		String streamFormat = null;
		String userAgent = null;
		boolean playing = false;
		
		@Override
		public void onMetadataChanged(MediaMetadataCompat metadata){
			super.onMetadataChanged(metadata);
		}
		
		@Override
		public void onPlaybackStateChanged(PlaybackStateCompat state){
			super.onPlaybackStateChanged(state);
			
			if (state == null)
				return;
			
			this.playing = (state.getState() == PlaybackStateCompat.STATE_PLAYING)? true : false;
			if (SearchActivity.this.stationAdapter != null
					&& this.playing){
				long selectedId = ((CustomApplication)SearchActivity.this.getApplication())
						.getCurrentStation().getValue();
				SearchActivity.this.stationAdapter.selectedId = selectedId;
				if (selectedId > -1)
					SearchActivity.this.seekGoButton.setEnabled(true);
			}
			
			if (state.getState() == PlaybackStateCompat.STATE_ERROR){
				final CharSequence cs = state.getErrorMessage();
				final String errorMessage = (cs != null)?
						cs.toString() : "TYPE_UNKNOWN";
				StationSimple station = null;
				final StationAdapter adapter = SearchActivity.this.stationAdapter;
				if (adapter == null)
					return;
				int stationId = (int)adapter.selectedId;
				
				if (stationId >= 0
						&& SearchActivity.this.filteredStations != null
						&& SearchActivity.this.filteredStations.length != 0){
					
					for (int i = 0; i < SearchActivity.this.filteredStations.length; i++){
						StationSimple st = SearchActivity.this.filteredStations[i];
						if (st != null && !st.isIncomplete()
								&& st.id == stationId){
							station = st;
							break;
						}
					}
				}
				
				if (station != null){
					
					if (SearchActivity.this.mediaCallback != null){
						((CustomApplication)SearchActivity.this.getApplication())
								.getErrorReporter().reportError(
								station.name,
								station.url,
								mediaCallback.streamFormat,
								(mediaCallback.userAgent == null
										|| mediaCallback.userAgent.isEmpty())?
												PlayerService.getUserAgent(SearchActivity.this.context) : mediaCallback.userAgent,
								errorMessage);
					}else {
						((CustomApplication)SearchActivity.this.getApplication())
								.getErrorReporter().reportError(
									station.name,
									station.url,
									null,
									null,
									errorMessage);
					}
				}
			}
		}
		
		@Override
		public void onExtrasChanged(Bundle extras){
		
			super.onExtrasChanged(extras);
			
			if (extras == null)
				return;
			
			if (extras.containsKey("stream_format"))
				this.streamFormat = extras.getString("stream_format");
			else if (extras.containsKey("user_agent"))
				this.userAgent = extras.getString("user_agent");
		}
		
	} // MediaCallback
	
	public static final class SelectionEvent {
		
		int stationId = -1;
		int requestCode = -1;
		boolean selected = false;
		
		public SelectionEvent(){}
		
	} // SelectionEvent

} // SearchActivity

/*
 * Home screen activity: it shows eight top-level sections, both as list rows and as buttons, and
 * each one opens its section through TT. It also runs a photo slideshow read from a bundled JSON
 * asset. onCreate builds the item list before the adapter that displays it, then loads the slide
 * data and starts a timer loop. In that loop _queueAnimation posts a delayed message,
 * _updateAnimation fades uiSlide1 and re-queues, and onAnimationEnd loads the next photo.
 * animationIndex is the shared slide counter, and animationSentinel lets a pending timer see that
 * the activity was destroyed and stop the loop. A splash image stays up until TTDB reports it is
 * ready.
 */
package com.dralelio.tt;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvito.common.AbstractDAB;
import com.syvito.common.AbstractItem;
import com.syvito.common.DABIO;
import com.syvito.common.ItemJSON;
import com.syvito.helper.LogHelper;
import com.bravavik.misc.UIAppRateProvider;
import com.bravavik.misc.UIBundleHelper;
import com.bravavik.misc.UIHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

////////////////////////////////////////////////
// class TTActivityTopList
////////////////////////////////////////////////

public class TTActivityTopList
extends Activity
implements Animation.AnimationListener
{

	//////////////////////////////////////////////////
	// instance variables
	//////////////////////////////////////////////////
	
	public static String lActivityTitle = "Home";
	
	
	//////////////////////////////////////////////////
	// Activity methods
	//////////////////////////////////////////////////
	
	@Override
	public void onCreate(Bundle _bundle) {
		// The global context and the background DB load start before the layout exists, so loading
		// overlaps view setup and the DB may already be ready when _updateSplash runs below.
		TTOmniture.application = getApplication();
		TTDAB.instance().setGlobalContext(this);
		TTDB.dbLoadInBackground();
		
		// Kept ahead of super.onCreate and setContentView, since Android rejects window feature
		// requests once content has been set.
		UIHelper.activityRequestFeatureNoWindow(this);
		super.onCreate(_bundle);
		this.setContentView(R.layout.tt_activity_top_list);
		// Binding and hookups come after setContentView because they act on the inflated layout,
		// and the _configure calls below read the bound fields.
		UIHelper.bindViews(this);
		UIHelper.hookupButtons(this);
		UIHelper.hookupImageButtons(this);
		UIHelper.hookupListViews(this);
		
		// Bumping the sentinel invalidates any slideshow timer queued under an earlier value; on a
		// fresh instance it goes from 0 to 1, and timers queued afterwards capture 1.
		animationSentinel++;
		_configureNavigationBar();
		// _configureData must run before _configureListView, which hands items to the adapter.
		_configureData();
		_configureListView();
		_configureLabels();
		_updateSplash();
		_configureAnimation();
		
		// A null bundle means a fresh start rather than a re-creation, so only then is a launch
		// reported in onResume.
		if (_bundle == null) {
			isLaunching = true;
		} else {
			isLaunching = false;
			UIBundleHelper.restoreActivityStateFromBundle(this, _bundle);
		}
		TTPostHelper.onCreate(this);
		
		TTJumpTap.runOnceAsynchronously(this);
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		TTProviderLL.instance().onPause();
	}

	
	@Override
	public void onResume() {
		super.onResume();
		TTProviderLL.instance().onResume();
		_updateListView();
		if (isLaunching) {
			// Reported once per fresh start; clearing the flag keeps later resumes of the same
			// instance from reporting again.
			UIAppRateProvider rateProvider = UIAppRateProvider.instance("See Toronto", "com.dralelio.tt");
			rateProvider.launched(this);
			isLaunching = false;
		}
		TTOmniture.omnitureLogSection(null);
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Changes the sentinel so a pending timer's captured value no longer matches; for example
		// 1 becomes 2, and the next handleMessage logs and stops instead of animating.
		animationSentinel++;
		TTPostHelper.onDestroy(this);
	}


	@Override
	protected void onSaveInstanceState(Bundle _bundle) {
		super.onSaveInstanceState(_bundle);
		UIBundleHelper.saveActivityStateToBundle(this, _bundle);
	}

	
	//////////////////////////////////////////////////
	// _configureData() method
	//////////////////////////////////////////////////
	
	protected void _configureData() {
		// Builds the list only once per instance, and the fields keep the item references so
		// uiListView_onItemClick can match clicks by identity. The constants mark each row's
		// place: Dining is TOP, Shopping and Attractions are MIDDLE, Events is BOTTOM,
		// International is TOP, Info is BOTTOM, and Explore and Services are SINGLE.
		if (items == null) {
			items = new ArrayList<AbstractItem>();
			exploreTorontoItem = new TTItemTop("Explore Toronto", R.drawable.icon_home_explore, TTItemTop.SINGLE);
			items.add(exploreTorontoItem);
			diningItem = new TTItemTop("Dining", R.drawable.icon_home_dining, TTItemTop.TOP);
			items.add(diningItem);
			shoppingItem = new TTItemTop("Shopping", R.drawable.icon_home_shopping, TTItemTop.MIDDLE);
			items.add(shoppingItem);
			attractionsItem = new TTItemTop("Attractions", R.drawable.icon_home_attractions, TTItemTop.MIDDLE);
			items.add(attractionsItem);
			eventsItem = new TTItemTop("Events", R.drawable.icon_home_events, TTItemTop.BOTTOM);
			items.add(eventsItem);
			servicesItem = new TTItemTop("Services", R.drawable.icon_home_services, TTItemTop.SINGLE);
			items.add(servicesItem);
			internationalItem = new TTItemTop("International Sites", 0, TTItemTop.TOP);
			items.add(internationalItem);
			infoItem = new TTItemTop("Info", 0, TTItemTop.BOTTOM);
			items.add(infoItem);
		}
	}
	
	
	//////////////////////////////////////////////////
	// _configureNavigationBar() method
	//////////////////////////////////////////////////
	
	void _configureNavigationBar() {
		TTUI.configureNavigationBarSettings(this, true);
		TTUI.configureNavigationBarBookmarks(this, true);
		TTUI.configureNavigationBarLogo(this, true);
	}
	
	
	//////////////////////////////////////////////////
	// _configureLabels() method
	//////////////////////////////////////////////////
	
	protected void _configureLabels() {
		_configureMainText(uiTextExploreToronto);
		_configureMainText(uiTextDining);
		_configureMainText(uiTextAttractions);
		_configureMainText(uiTextShopping);
		_configureMainText(uiTextEvents);
		_configureMainText(uiTextServices);
		_configureSmallText(uiTextInternational);
		_configureSmallText(uiTextInfo);
	}
	
	
	//////////////////////////////////////////////////
	// _configureListView() method
	//////////////////////////////////////////////////
	
	protected void _configureListView() {
		// Skipped when the layout has no uiListView; the button callbacks below open the same
		// sections.
		if (uiListView != null) {
			TTCellTopAdapter topCellAdapter = new TTCellTopAdapter(this, items);
			uiListView.setAdapter(topCellAdapter);
		}
	}
	
	protected void _updateListView() {
		//../ does nothing
	}
	
	/**
	 * Matches by reference against the fields set in _configureData, so only those exact objects
	 * dispatch; any other object, or one that is not an AbstractItem, is ignored.
	 */
	public void uiListView_onItemClick(ListView _listView, Object _item) {
		LogHelper.debug(false, this, "CLICKED", "_item=", _item);
		if (_item instanceof AbstractItem) {
			if (_item == exploreTorontoItem) {
				TT.doTopExploreToronto(this);
			} else if (_item == diningItem) {
				TT.doTopDining(this);
			} else if (_item == shoppingItem) {
				TT.doTopShopping(this);
			} else if (_item == attractionsItem) {
				TT.doTopAttractions(this);
			} else if (_item == eventsItem) {
				TT.doTopEvents(this);
			} else if (_item == servicesItem) {
				TT.doTopServices(this);
			} else if (_item == internationalItem) {
				TT.doGoInternational(this);
			} else if (_item == infoItem) {
				TT.doGoInfo(this);
			}
		}
	}

	
	//////////////////////////////////////////////////
	// button callbacks
	//////////////////////////////////////////////////
	
	public void uiButtonExploreToronto_onClick(ImageButton _button) {
		// Each button callback opens the same section as the matching list row.
		TT.doTopExploreToronto(this);
	}
	
	public void uiButtonDining_onClick(ImageButton _button) {
		TT.doTopDining(this);
	}
	
	public void uiButtonAttractions_onClick(ImageButton _button) {
		TT.doTopAttractions(this);
	}
	
	public void uiButtonShopping_onClick(ImageButton _button) {
		TT.doTopShopping(this);
	}
	
	public void uiButtonEvents_onClick(ImageButton _button) {
		TT.doTopEvents(this);
	}
	
	public void uiButtonServices_onClick(ImageButton _button) {
		TT.doTopServices(this);
	}
	
	public void uiButtonInternational_onClick(ImageButton _button) {
		TT.doGoInternational(this);
	}
	
	public void uiButtonInfo_onClick(ImageButton _button) {
		TT.doGoInfo(this);
	}
	
	
	//////////////////////////////////////////////////
	// _updateSplash() method
	//////////////////////////////////////////////////
	
	void _updateSplash() {
		// If the DB is not ready yet, the splash stays up until onTTDBReady calls this method
		// again.
		if (TTDB.dbIsReady()) {
			UIHelper.makeVisible(uiSplashImageView, false);
		}
	}
	
	
	//////////////////////////////////////////////////
	// onTT...() methods
	//////////////////////////////////////////////////

	
	public void onTTFilterChanged(Intent _intent) {
		LogHelper.debug(true, this, "TTActivityTopList.onTTFilterChanged", "called");
		_updateListView(); // does nothing
	}

	
	public void onTTDBReady(Intent _intent) {
		LogHelper.debug(true, this, "TTActivityTopList.onTTDBReady", "called");
		_updateSplash();
	}

	
	//////////////////////////////////////////////////
	// _configureAnimation() method
	//////////////////////////////////////////////////
	
	void _configureAnimation() {
		// The list is created before the dab check, so later code sees an empty list rather than
		// null when there is no dab.
		animationImages = new ArrayList<ItemJSON>();
		AbstractDAB dab = AbstractDAB.instance;
		if (dab == null) {
			TT.errorNullValue("TTActivityTopList._configureAnimation", "dab");
		} else {
			AssetManager assets = dab.getGlobalContext().getAssets();
			try {
				// Each element of the JSON array becomes one slide, and its photo and title are
				// read later.
				InputStream dbsrc = assets.open("D/tourismtoronto/l/top/frontpage.json");
				JSONArray is = DABIO.loadJSONArrayFromInputStream(dbsrc);
				for (int ii = 0; ii < is.length(); ii++) {
					animationImages.add(new ItemJSON(is.getJSONObject(ii)));
				}
			} catch (JSONException x) {
				TT.errorIgnorableException("TTActivityTopList._configureAnimation", x);
			} catch (IOException x) {
				TT.errorIgnorableException("TTActivityTopList._configureAnimation", x);
			}
			_configureInitialSlides();
			// A timer starts only with two or more slides; with one slide, both views already show
			// the same photo.
			if (animationImages.size() > 1) {
				_queueAnimation();
			}
		}
	}
	
	void _configureInitialSlides() {
		if (uiSlide0 == null || uiSlide1 == null) {
			TT.errorNullValue("TTActivityTopList._animage", "uiSlide0 or uiSlide1");
		} else if (animationImages == null || animationImages.size() == 0) {
			// no images
		} else if (animationImages.size() == 1) {
			// With a single slide, both views get the same photo and the label gets its title.
			ItemJSON slided0 = animationImages.get(animationIndex % animationImages.size());
			BitmapDrawable drawable0 = _getSlidePhoto(slided0);
			if (drawable0 != null) {
				uiSlide0.setBackgroundDrawable(drawable0);
				uiSlide1.setBackgroundDrawable(drawable0);
			}
			uiSlideLabel0.setText(slided0.getTitle());
		} else {
			// animationIndex is 0 on first creation, so uiSlide0 gets item 0 and uiSlide1 gets
			// item 1. The modulo wraps at the end, so index 2 of 3 pairs with item 0.
			ItemJSON slided0 = animationImages.get(animationIndex % animationImages.size());
			ItemJSON slided1 = animationImages.get((animationIndex + 1) % animationImages.size());
			BitmapDrawable drawable0 = _getSlidePhoto(slided0);
			if (drawable0 != null) {
				uiSlide0.setBackgroundDrawable(drawable0);
			}
			BitmapDrawable drawable1 = _getSlidePhoto(slided1);
			if (drawable1 != null) {
				uiSlide1.setBackgroundDrawable(drawable1);
			}
			uiSlideLabel0.setText(slided0.getTitle());
		}
	}
	
	/**
	 * Returns null when there is no dab or the asset cannot be opened or decoded; errors are
	 * logged, not thrown. The photo path is the slide's photo value, taken relative to the same
	 * asset folder as the JSON, and try-with-resources closes the stream.
	 */
	private BitmapDrawable _getSlidePhoto(ItemJSON _slided) {
		BitmapDrawable drawable = null;
		AbstractDAB dab = AbstractDAB.instance;
		if (dab == null) {
			LogHelper.error(true, this, "TTActivityTopList._getSlidePhoto", "dab == null: SERIOUS PROBLEM");
		} else  {
			AssetManager assetManager = dab.getGlobalContext().getAssets();
			try (InputStream istream = assetManager.open("D/tourismtoronto/" + _slided.getString("photo", ""))) {
				drawable = new BitmapDrawable(this.getResources(), BitmapFactory.decodeStream(istream));
			} catch (IOException x) {
				TT.errorIgnorableException("TTActivityTopList._getSlidePhoto", x);
			} catch (Exception x) {
				TT.errorIgnorableException("TTActivityTopList._getSlidePhoto", x);
			}
		}
		return drawable;
	}
	
	/**
	 * One cycle of the slideshow: fade now, then schedule the next cycle 3000 ms later, so the
	 * loop runs until the sentinel changes.
	 */
	void _updateAnimation() {
		_animate();
		_queueAnimation();
	}
	
	void _animate() {
		if (uiSlide0 == null || uiSlide1 == null) {
			TT.errorNullValue("TTActivityTopList._animage", "uiSlide0 or uiSlide1");
		} else {
			float a_from, a_to;
			// The fade direction alternates with animationIndex: an even count fades uiSlide1 from
			// opaque to clear, and an odd count fades it back, so uiSlide1 toggles each cycle.
			if (animationIndex % 2 == 0) {
				a_from = 1.0f; a_to = 0.0f;
			} else {
				a_from = 0.0f; a_to = 1.0f;
			}
			AlphaAnimation animation = new AlphaAnimation(a_from, a_to);
			animation.setDuration(1000);
			// setFillAfter keeps the final alpha after the 1000 ms fade; without it uiSlide1 would
			// return to its earlier alpha.
			animation.setFillAfter(true);
			animation.setAnimationListener(this);
			uiSlide1.startAnimation(animation);
			// Incremented right after the fade starts, so onAnimationEnd sees the new count; a
			// fade started at 0 ends with the index at 1.
			animationIndex++;
		}
	}
	
	void _queueAnimation() {
		// Captures the sentinel when the timer is queued; the handler compares it with the live
		// field when the message arrives.
		final int currentAnimationSentinel = animationSentinel;
		// A Handler built without a Looper binds to the calling thread's looper, here the main
		// thread, so _updateAnimation runs on the UI thread.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (currentAnimationSentinel != animationSentinel) {
					LogHelper.debug(true, this, "ENDED ANIMATION");
				} else {
					_updateAnimation();
				}
			}
		};
		handler.sendEmptyMessageDelayed(0, 3000);
	}

	@Override public void onAnimationStart(Animation animation) {}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		// Runs after each fade with animationIndex already advanced. The label shows the item at
		// the new count, and the item after it goes to a view chosen by parity: an odd next index
		// goes to uiSlide0, an even one to uiSlide1. With three slides, after the first fade the
		// index is 1, the label shows item 1, and item 2 is loaded into uiSlide1.
		ItemJSON slided0 = animationImages.get(animationIndex % animationImages.size());
		uiSlideLabel0.setText(slided0.getTitle());
		int nextIndex = animationIndex + 1;
		ItemJSON slided1 = animationImages.get(nextIndex % animationImages.size());
		BitmapDrawable drawable = _getSlidePhoto(slided1);
		if (nextIndex % 2 == 1) {
			uiSlide0.setBackgroundDrawable(drawable);
		} else {
			uiSlide1.setBackgroundDrawable(drawable);
		}
	}
	
	@Override public void onAnimationRepeat(Animation animation) {}
	
	
	//////////////////////////////////////////////////
	// _configure...Text() methods
	//////////////////////////////////////////////////
	
	public void _configureMainText(TextView _textView) {
		// Captures the text colors before TTUI styling and restores them afterwards, so the label
		// keeps its earlier colors while the rest of the style applies.
		if (_textView != null) {
			ColorStateList colorStateList = _textView.getTextColors();
			TTUI.configureSmallBoldText(this, _textView);
			_textView.setTextColor(colorStateList);
		}
	}
	
	/**
	 * Same color-keeping pattern, with the smaller non-bold style used for the International and
	 * Info labels.
	 */
	public void _configureSmallText(TextView _textView) {
		if (_textView != null) {
			ColorStateList colorStateList = _textView.getTextColors();
			TTUI.configureSmallText(this, _textView);
			_textView.setTextColor(colorStateList);
		}
	}
	
		
	//////////////////////////////////////////////////
	// UI variables and outlets
	//////////////////////////////////////////////////
	
	public TextView uiTextExploreToronto;
	public TextView uiTextDining;
	public TextView uiTextAttractions;
	public TextView uiTextShopping;
	public TextView uiTextEvents;
	public TextView uiTextServices;
	public TextView uiTextInternational;
	public TextView uiTextInfo;
	
	/**
	 * Each button pairs with its uiButton..._onClick callback by name, for example uiButtonDining
	 * with uiButtonDining_onClick.
	 */
	public ImageButton uiButtonExploreToronto;
	public ImageButton uiButtonDining;
	public ImageButton uiButtonAttractions;
	public ImageButton uiButtonShopping;
	public ImageButton uiButtonEvents;
	public ImageButton uiButtonServices;
	public ImageButton uiButtonInternational;
	public ImageButton uiButtonInfo;
	
	public ListView uiListView;
	
	/**
	 * Hidden by _updateSplash once TTDB is ready.
	 */
	public ImageView uiSplashImageView;
	
	/**
	 * _animate fades only uiSlide1, while onAnimationEnd alternates new photos between these two
	 * views.
	 */
	public ImageView uiSlide0;
	public ImageView uiSlide1;
	/**
	 * Set to the title of the item at animationIndex.
	 */
	public TextView uiSlideLabel0;
	public TextView uiSlideLabel1;

	
	//////////////////////////////////////////////////
	// instance variables
	//////////////////////////////////////////////////
	
	
	public List<AbstractItem> items;
	/**
	 * True only between a fresh onCreate and the first onResume.
	 */
	private boolean isLaunching = false;
	
	// animation vars
	List<ItemJSON> animationImages;
	/**
	 * Counts the fades performed so far. Taken modulo animationImages.size(), it picks slides;
	 * taken modulo 2, it picks the fade direction and which view gets the next photo.
	 */
	int animationIndex;
	/**
	 * Bumped in onCreate and onDestroy; a queued timer whose captured value differs stops the
	 * loop.
	 */
	private int animationSentinel;

	/**
	 * Kept so that clicks can be matched to items by reference.
	 */
	TTItemTop exploreTorontoItem;
	TTItemTop diningItem;
	TTItemTop shoppingItem;
	TTItemTop attractionsItem;
	TTItemTop eventsItem;
	TTItemTop servicesItem;
	TTItemTop internationalItem;
	TTItemTop infoItem;
	
}

// end of file

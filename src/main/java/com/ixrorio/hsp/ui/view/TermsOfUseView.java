/*
 * Shows a terms-of-use consent screen inside a ContentViewContainer and reports the user's choice
 * back through AppBundle. The constructor inflates the layout, and setViewEvent looks up the check
 * boxes by tag, hides rows based on configuration and a URI parameter, attaches listeners, and
 * restores the last check state from the static flags. The listeners keep the mandatory sub-items,
 * the two ad push boxes and the all-items box consistent, and checkAllToggle recomputes the
 * all-items box after each change. Agreeing, which needs the mandatory box checked, and pressing
 * back both go through closeCurrentView. It stores the result under RETURN_PARAM, clears the
 * static flags and closes the view.
 */
package com.ixrorio.hsp.ui.view;

import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.ixrorio.hsp.HSPConfiguration;
import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPMessage;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HSPServiceProperties;
import com.ixrorio.hsp.HSPUtil;
import com.ixrorio.hsp.core.HSPServiceDomain;
import com.ixrorio.hsp.ui.AppBundle;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.AppUtil;
import com.ixrorio.hsp.util.Log;
import com.ixrorio.hsp.util.PreferenceUtil;

import java.util.Calendar;

public class TermsOfUseView extends ContentViewContainer {

	private static final String TAG = "TermsOfUseView";
	
	/**
	 * Key of the URI parameter read in setViewEvent. Boolean.valueOf gives true only for the text
	 * "true", in any letter case, so a missing or other value hides the ad push boxes.
	 */
	public static String AD_PUSH_PARAM = "adPushParam";
	
	/**
	 * Key under which closeCurrentView puts the boolean result into AppBundle: true after
	 * agreeing, false after the back button.
	 */
	public static String RETURN_PARAM = "returnParam";
	public static String SCREEN_WIDTH_PARAM_PORT = "screenWidthParamPort";
	public static String SCREEN_HEIGHT_PARAM_PORT = "screenHeightParamPort";
	public static String SCROLL_HEIGHT_PARAM_PORT = "scrollHeightParamPort";
	public static String LAYOUT_WIDTH_PARAM_PORT = "layoutWidthParamPort";
	public static String SCREEN_WIDTH_PARAM_LAND = "screenWidthParamLand";
	public static String SCREEN_HEIGHT_PARAM_LAND = "screenHeightParamLand";
	public static String SCROLL_HEIGHT_PARAM_LAND = "scrollHeightParamLand";
	public static String LAYOUT_WIDTH_PARAM_LAND = "layoutWidthParamLand";
	
	//取得したUri情報
	private HSPUiUri mUri;
	
	/**
	 * The views belong to this instance; the flags are static, so they carry the last check state
	 * into the next instance until closeCurrentView resets them.
	 */
	private View mMainView;
	private CheckBox checkBox_toggle_all;
	private CheckBox checkBox_toggle_mandatoryItems;
	private CheckBox checkBox_unfold_mandatoryItems;
	private CheckBox checkBox_termsOfUse;
	private CheckBox checkBox_privacyCollection;
	private CheckBox checkBox_privacyProviding;
	private CheckBox checkBox_push_ad;
	private CheckBox checkBox_push_ad_night;
	private Button button_agree;
	private View layout_mandatoryItems;
	private View layout_unfold_mandatoryItems;
	
	/**
	 * Starts as true, but setViewEvent overwrites it from the URI. If reading that parameter
	 * throws, the value left by the previous instance stays in effect.
	 */
	private static boolean mShowPushAd = true;
	private static boolean mToggleMandatoryItems = false;
	private static boolean mUnfoldMandatoryItems = false;
	private static boolean mPushAd = false;
	private static boolean mPushAdNight = false;
	
	public TermsOfUseView(HSPUiUri uri){
		super(uri);
		
		Log.d(TAG, "TermsOfUseView : " + uri);
		//取得したUri情報を設定する
		mUri = uri;
		
		//layoutを設定する
		mMainView = ResourceUtil.getLayout("hsp_terms_of_use");
		// setView and the later setViewEvent both use mMainView, so the layout must be inflated
		// before either runs.
		setView(mMainView);
		
		//layoutから取得したviewに対して、イベント発生処理を設定する
		setViewEvent();
		
	};
	
	private void closeCurrentView(boolean isSuccess) {
		Log.d(TAG, "close TermsOfUseView : " + isSuccess);
		// The result is put into AppBundle before the view is closed.
		AppBundle.setBundle(TermsOfUseView.RETURN_PARAM, isSuccess);
		
		// Both exits, agree and back, pass through here, so neither path leaves checked flags
		// behind for the next instance.
		resetCheckBoxValues();
		
		//Viewを閉じる
		this.closeView();
	}

	@Override
	protected void onBackButtonPressed() {
		// Back counts as not agreeing, so the caller gets false under RETURN_PARAM.
		final boolean NEED_TO_CLOSE_CALLEE = false;
		closeCurrentView(NEED_TO_CLOSE_CALLEE);
	}
	
	/**
	 * mShowPushAd is not reset, because setViewEvent reads it again from the URI for each
	 * instance.
	 */
	private static void resetCheckBoxValues() {
		mToggleMandatoryItems = false;
		mUnfoldMandatoryItems = false;
		mPushAd = false;
		mPushAdNight = false;
	}
	
	/**
	 * Recomputes the all-items box from the mandatory state and, when push boxes are shown, both
	 * ad boxes. For example, with push shown, mandatory checked, ad checked and night unchecked,
	 * the box becomes unchecked; with push hidden it simply mirrors the mandatory state.
	 */
	private static void checkAllToggle(CheckBox checkBox_push, 
			CheckBox checkBox_push_ad,
			CheckBox checkBox_push_ad_night, 
			boolean isShowPushAd, 
			CheckBox checkBox_toggle_all) {
		if (isShowPushAd) {//PUSH条件を含める場合
			if (checkBox_push.isChecked() 
					&& checkBox_push_ad.isChecked() 
					&& checkBox_push_ad_night.isChecked()){//選択必項目チェックと広告同意チェック、夜間広告同意チェック状態
				checkBox_toggle_all.setChecked(true);
			}else {
				//条件未満たす
				checkBox_toggle_all.setChecked(false);
			}
		}else {
			//PUSH条件を含める必要がない場合
			checkBox_toggle_all.setChecked(checkBox_push.isChecked());
		}
	}
	
	/**
	 * Adds the deltas to the current padding rather than replacing it, so two calls on one view
	 * would double the shift. setViewEvent calls it once per view of a freshly inflated layout.
	 */
	private void modifyViewPadding(View view, int changeLeftPadding, int changeTopPadding, int changeRightPadding, int changeBottomPadding) {
		view.setPadding((view.getPaddingLeft() + changeLeftPadding), (view.getPaddingTop() + changeTopPadding), (view.getPaddingRight() + changeRightPadding), (view.getPaddingBottom() + changeBottomPadding));
	}
	
	/**
	 * Viewのイベント発生処理を記述する
	 */
	private void setViewEvent() {
		Log.d(TAG, "setViewEvent");
		
		//URIのParamによって表示有無を決める値を設定する
		try {
			// A null parameter gives false here, not an exception, so the catch only covers a
			// failure inside getParameter itself.
			mShowPushAd = Boolean.valueOf(mUri.getParameter(TermsOfUseView.AD_PUSH_PARAM));
		} catch (Exception e) {
			Log.e(TAG, "Error : " + e.getMessage());
		}
		
		//Viewの取得
		checkBox_toggle_all = (CheckBox) mMainView.findViewWithTag("checkBox_toggle_all");
		checkBox_unfold_mandatoryItems = (CheckBox) mMainView.findViewWithTag("checkBox_unfold_mandatoryItems");
		checkBox_toggle_mandatoryItems = (CheckBox) mMainView.findViewWithTag("checkBox_toggle_mandatoryItems");
		checkBox_termsOfUse = (CheckBox) mMainView.findViewWithTag("checkBox_termsOfUse");
		checkBox_privacyCollection = (CheckBox) mMainView.findViewWithTag("checkBox_privacyCollection");
		checkBox_privacyProviding = (CheckBox) mMainView.findViewWithTag("checkBox_privacyProviding");
		checkBox_push_ad = (CheckBox) mMainView.findViewWithTag("checkBox_push_ad");
		checkBox_push_ad_night = (CheckBox) mMainView.findViewWithTag("checkBox_push_ad_night");
		button_agree = (Button) mMainView.findViewWithTag("button_agree");
		layout_mandatoryItems = mMainView.findViewWithTag("layout_mandatoryItems");
		layout_unfold_mandatoryItems = mMainView.findViewWithTag("layout_unfold_mandatoryItems");
		
		//personal providingが存在しない場合、ページを変更する
		View layout_privacyProviding = mMainView.findViewWithTag("layout_privacyProviding");
		// With privacy providing turned off, the row is only hidden. checkBox_privacyProviding
		// still follows the mandatory toggle, and the mandatory title switches to a text resource
		// for that case.
		if (HSPConfiguration.getInstance(ResourceUtil.getContext()).isTermsShowPrivacyProviding() == false) {
			layout_privacyProviding.setVisibility(View.GONE);
			checkBox_toggle_mandatoryItems.setText(ResourceUtil.getString("hsp.toast.terms.mandatory.items.title.noPrivacyProviding"));
		}
		
		//広告、PUSH関係同意web表示の条件する
		View adPushView = mMainView.findViewWithTag("checkBox_push_ad");
		View adPushNightView = mMainView.findViewWithTag("checkBox_push_ad_night");
		if (mShowPushAd) {
			adPushView.setVisibility(View.VISIBLE);
			adPushNightView.setVisibility(View.VISIBLE);
			
			//layoutのWidthを調整
			View layoutCheckbox = mMainView.findViewWithTag("layoutCheckboxRoot");
			// The width is changed on the existing LayoutParams object in place.
			android.view.ViewGroup.LayoutParams params = layoutCheckbox.getLayoutParams();
			params.width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
		}else {
			checkBox_toggle_all.setVisibility(View.GONE);
			adPushView.setVisibility(View.GONE);
			adPushNightView.setVisibility(View.GONE);
		}
		
		//SDK 17未満のバージョンでは、checkboxのsetPaddingを適切な値に再設定。
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			View view_toggle_all = mMainView.findViewWithTag("checkBox_toggle_all");
			View view_unfold_mandatoryItems = mMainView.findViewWithTag("checkBox_unfold_mandatoryItems");
			View view_toggle_mandatoryItems = mMainView.findViewWithTag("checkBox_toggle_mandatoryItems");
			View view_termsOfUse = mMainView.findViewWithTag("checkBox_termsOfUse");
			View view_privacyCollection = mMainView.findViewWithTag("checkBox_privacyCollection");
			View view_privacyProviding = mMainView.findViewWithTag("checkBox_privacyProviding");
			View view_push_ad = mMainView.findViewWithTag("checkBox_push_ad");
			View view_push_ad_night = mMainView.findViewWithTag("checkBox_push_ad_night");
			int width_checkbox_all = ResourceUtil.getDrawable("hsp_toast_terms_agree_chk_all_btn_img").getIntrinsicWidth();
			int width_checkbox = ResourceUtil.getDrawable("hsp_toast_terms_agree_chk_btn_img").getIntrinsicWidth();
			int width_checkbox_dimmed = ResourceUtil.getDrawable("hsp_toast_terms_agree_chk_dimmed_btn_img").getIntrinsicWidth();
			int width_checkbox_fold = ResourceUtil.getDrawable("hsp_toast_terms_dropdown_fold").getIntrinsicWidth();
			// modify left paddings of checkboxs.
			modifyViewPadding(view_toggle_all, width_checkbox_all, 0, 0, 0);
			modifyViewPadding(view_unfold_mandatoryItems, width_checkbox_fold, 0, 0, 0);
			modifyViewPadding(view_toggle_mandatoryItems, width_checkbox, 0, 0, 0);
			modifyViewPadding(view_termsOfUse, width_checkbox_dimmed, 0, 0, 0);
			modifyViewPadding(view_privacyCollection, width_checkbox_dimmed, 0, 0, 0);
			modifyViewPadding(view_privacyProviding, width_checkbox_dimmed, 0, 0, 0);
			modifyViewPadding(view_push_ad, width_checkbox, 0, 0, 0);
			modifyViewPadding(view_push_ad_night, width_checkbox, 0, 0, 0);
		}
		
		//選択必須項目のチェック
		CompoundButton.OnCheckedChangeListener toggleMandatoryItemsListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton mandatotyItems, boolean changeChecked) {
				// The static copy is kept in step so a later instance can restore this state.
				mToggleMandatoryItems = changeChecked;
				
				//全項目チェック可否に従って、同意ボタンの色の設定を行う
				if (changeChecked) {
					button_agree.setBackgroundColor(
							ResourceUtil.getColor("hsp.toast.terms.btn.agree.background.enabled"));
				} else {
					button_agree.setBackgroundColor(
							ResourceUtil.getColor("hsp.toast.terms.btn.agree.background"));
				}
				
				//各選択必項目にチェック値をセットする
				checkBox_termsOfUse.setChecked(changeChecked);
				checkBox_privacyCollection.setChecked(changeChecked);
				checkBox_privacyProviding.setChecked(changeChecked);
				
				//全項目のチェックを可否の設定
				checkAllToggle(checkBox_termsOfUse, checkBox_push_ad, checkBox_push_ad_night, mShowPushAd, checkBox_toggle_all);
			}
		};

		checkBox_toggle_mandatoryItems.setOnCheckedChangeListener(toggleMandatoryItemsListener);
		
		//選択必項目展開チェック
		CompoundButton.OnCheckedChangeListener unfoldMandatoryItemsListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton mandatotyItems, boolean changeChecked) {
				Log.d(TAG, "unfoldMandatoryItemsListener.onCheckedChanged(" + changeChecked + ")");
				mUnfoldMandatoryItems = changeChecked;
				// The mandatory item rows are shown only while the unfold box is checked.
				if (changeChecked) {
					layout_mandatoryItems.setVisibility(View.VISIBLE);
				}else {
					layout_mandatoryItems.setVisibility(View.GONE);
				}
			}
		};
		checkBox_unfold_mandatoryItems.setOnCheckedChangeListener(unfoldMandatoryItemsListener);
		
		//広告、PUSH関係同意チェック
		CompoundButton.OnCheckedChangeListener _pushAdListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton push, boolean changeChecked) {
				mPushAd = changeChecked;
				// Night ad push is allowed only together with ad push. Unchecking ad push also
				// unchecks night, which runs pushAdNightListener and clears mPushAdNight, and then
				// blocks taps on the night box.
				if (changeChecked == true) {
					//Clickableで夜間のボタンを設定
					checkBox_push_ad_night.setClickable(true);
				}else {
					// 夜間ボタンをFalseに設定後 ClickableをFalseに変更
					checkBox_push_ad_night.setChecked(false);
					checkBox_push_ad_night.setClickable(false);
				}

				//全項目のチェックを可否の設定
				checkAllToggle(checkBox_toggle_mandatoryItems, 
						checkBox_push_ad, 
						checkBox_push_ad_night, 
						mShowPushAd, checkBox_toggle_all);
			}
		};
		
		checkBox_push_ad.setOnCheckedChangeListener(_pushAdListener);
		
		//夜間広告PUSH同意チェック
		CompoundButton.OnCheckedChangeListener pushAdNightListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton push, boolean changeChecked) {
				mPushAdNight = changeChecked;
				//全項目のチェックを可否の設定
				checkAllToggle(checkBox_toggle_mandatoryItems, 
						checkBox_push_ad, 
						checkBox_push_ad_night, 
						mShowPushAd, checkBox_toggle_all);
			}
		};
		checkBox_push_ad_night.setOnCheckedChangeListener(pushAdNightListener);
		
		//選択必項目展開によって、再表示
		View.OnClickListener unfoldListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d(TAG, "unfoldListener.OnClickListener(" + !checkBox_unfold_mandatoryItems.isChecked() + ")");
				// Tapping anywhere on the unfold row flips the unfold box, and its listener then
				// shows or hides the mandatory items.
				checkBox_unfold_mandatoryItems.setChecked(!checkBox_unfold_mandatoryItems.isChecked());
			}
		};
		layout_unfold_mandatoryItems.setOnClickListener(unfoldListener);

		///全項目項選択
		View.OnClickListener toggleAllListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//全項目の表示値によって、本ボタンの全項目表示チェックを切り替える
				if (checkBox_toggle_all.isChecked()) {
					// Each setChecked call runs the target box's change listener when the state
					// really changes. Those listeners cascade to the sub-items and call
					// checkAllToggle, which leaves the all box matching this choice.
					if (mShowPushAd) {
						checkBox_toggle_mandatoryItems.setChecked(true);// [必須] 利用規約、個人情報の収集および利用
						checkBox_push_ad.setChecked(true);//[任意] 広告、PUSH関係に同意
						checkBox_push_ad_night.setChecked(true);//[任意] 夜間広告PUSH受信に同意

					}else {
						checkBox_toggle_mandatoryItems.setChecked(true);// [必須] 利用規約、個人情報の収集および利用
					}
					
				}else {
					if (mShowPushAd) {
						checkBox_toggle_mandatoryItems.setChecked(false);// [必須]利用規約、個人情報の収集および利用
						checkBox_push_ad.setChecked(false);//[任意] 広告、PUSH関係に同意
						checkBox_push_ad_night.setChecked(false);//[任意] 夜間広告PUSH受信に同意
					}else {
						checkBox_toggle_mandatoryItems.setChecked(false);// [必須] 利用規約、個人情報の収集および利用
					}
					
				}

			}
		};
		// A click listener is used rather than a change listener because checkAllToggle also sets
		// this box from code. setChecked does not call onClick, so those updates cannot loop back
		// into the other boxes. When onClick runs, the box has already toggled, so isChecked holds
		// the new state.
		checkBox_toggle_all.setOnClickListener(toggleAllListener);

		//同意リスナー
		View.OnClickListener agreeListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//選択必項目がチェックされている場合、親ウィンドに渡すBundleにTrue値を設定して、親ウィンドを復元する
				if (checkBox_toggle_mandatoryItems.isChecked()) {
					boolean isSuccess = true;
					if (mShowPushAd) {
						// The two ad preferences are written only when the push boxes were shown;
						// otherwise only the close result is reported.
						PreferenceUtil.savePreferenceWithPackg(
								HSPMessage.IS_CALL_PUSH_AGREE_ALERT, true);
						//PUSH広告メッセージの設定を行う
						PreferenceUtil.savePreferenceWithPackg(HSPMessage.AD_PUSH_KEY, 
								checkBox_push_ad.isChecked());
						PreferenceUtil.savePreferenceWithPackg(HSPMessage.AD_NIGHT_PUSH_KEY, 
								checkBox_push_ad_night.isChecked());
						
						//Toastメッセージを表示
						HSPUtil.showToastMessage(HSPCore.getInstance().getGameActivity(), 
								getLastAlertMsg(checkBox_push_ad.isChecked(), checkBox_push_ad_night.isChecked()),
								Toast.LENGTH_SHORT);
					}
					
					// Closing with true also clears the static flags, so a reopened screen starts
					// unchecked.
					closeCurrentView(isSuccess);
				}
			}
		};
		button_agree.setOnClickListener(agreeListener);
		
		// 変数を参照して正しい状態にチェックします。
				checkBox_toggle_mandatoryItems.setChecked(mToggleMandatoryItems);
				checkBox_unfold_mandatoryItems.setChecked(mUnfoldMandatoryItems);
				
				checkBox_push_ad.setChecked(mPushAd);
				checkBox_push_ad_night.setChecked(mPushAdNight);
				
				// A box whose state does not change runs no listener, so the all box is recomputed
				// here directly, for example when every flag is still false.
				checkAllToggle(checkBox_toggle_mandatoryItems, checkBox_push_ad, checkBox_push_ad_night, mShowPushAd, checkBox_toggle_all);
				
				//ＷＷＷ方式にＨＴＭＬページを開きます。
				View gameUseWebBtn = mMainView.findViewWithTag("view_termsOfUse_detail");
				// The three detail links work alike: each loads the service properties and decides
				// in the callback whether to launch a UI URI. They differ only in the URI key
				// passed to HSPUiFactory.
				gameUseWebBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// launch Web View.
						HSPServiceProperties properties = HSPCore.getInstance().getServiceProperties();
						properties.loadServiceProperties(new HSPServiceProperties.HSPLoadServicePropertiesCB() {

							@Override
							public void onServicePropertiesLoad(HSPResult hspResult) {

								// The detail page opens only after the service properties load
								// successfully and the domain is a ObdaNo. In every other case
								// the tap only logs.
								if (hspResult.isSuccess() == false) {
									Log.d(TAG, "there is error with getting LNC Info");
								}else if (HSPServiceDomain.isObdaNo() == false) {
									Log.d(TAG, "it is for only ObdaNo");
								}else {
									HSPUiUri baseUri = HSPUiFactory
											.getUiUri("supports.terms.ixrorio");
									// The same three parameters are set for every detail page
									// before launching.
									baseUri.setParameter("_gnbShow", "false");
									baseUri.setParameter("_history", "false");
									baseUri.setParameter("_closecurrentview", "true");

									HSPUiLauncher launcher = HSPUiLauncher.getInstance();
									launcher.launch(baseUri);
								}
							}
						});
					}
				});
				
				//ＷＷＷ方式にＨＴＭＬページを開きます。
								View privacyCollectionWebBtn = mMainView.findViewWithTag("view_privacyCollection_detail");
								privacyCollectionWebBtn.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// launch Web View.
										HSPServiceProperties properties = HSPCore.getInstance().getServiceProperties();
										properties.loadServiceProperties(new HSPServiceProperties.HSPLoadServicePropertiesCB() {

											@Override
											public void onServicePropertiesLoad(HSPResult hspResult) {

												// Same checks as the terms-of-use link; on success
												// this one opens the personal collection page.
												if (hspResult.isSuccess() == false) {
													Log.d(TAG, "there is error with getting LNC Info");
												}else if (HSPServiceDomain.isObdaNo() == false) {
													Log.d(TAG, "it is for only ObdaNo");
												}else {
													HSPUiUri baseUri = HSPUiFactory
															.getUiUri("supports.terms.personal.collection");
													baseUri.setParameter("_gnbShow", "false");
													baseUri.setParameter("_history", "false");
													baseUri.setParameter("_closecurrentview", "true");

													HSPUiLauncher launcher = HSPUiLauncher.getInstance();
													launcher.launch(baseUri);
												}
											}
										});
									}
								});
								
								//ＷＷＷ方式にＨＴＭＬページを開きます。
								View privacyProvidingWebBtn = mMainView.findViewWithTag("view_privacyProviding_detail");
								privacyProvidingWebBtn.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// launch Web View.
										HSPServiceProperties properties = HSPCore.getInstance().getServiceProperties();
										properties.loadServiceProperties(new HSPServiceProperties.HSPLoadServicePropertiesCB() {

											@Override
											public void onServicePropertiesLoad(HSPResult hspResult) {

												// Same checks again; on success this one opens the
												// personal providing page.
												if (hspResult.isSuccess() == false) {
													Log.d(TAG, "there is error with getting LNC Info");
												}else if (HSPServiceDomain.isObdaNo() == false) {
													Log.d(TAG, "it is for only ObdaNo");
												}else {
													HSPUiUri baseUri = HSPUiFactory
															.getUiUri("supports.terms.personal.providing");
													baseUri.setParameter("_gnbShow", "false");
													baseUri.setParameter("_history", "false");
													baseUri.setParameter("_closecurrentview", "true");

													HSPUiLauncher launcher = HSPUiLauncher.getInstance();
													launcher.launch(baseUri);
												}
											}
										});
									}
								});
	}
	
	/**
	 * Builds the confirmation text shown after agreeing. It fills the "hsp.push.last.alert.msg"
	 * resource with the app name, today's date and two text pieces chosen from the ad push states.
	 */
	public static String getLastAlertMsg(boolean isPushAd, boolean isPushAdNight) {
		
		Log.d(TAG, "getLastAlertMsg::"+isPushAd +" :: night :: " + isPushAdNight);
		Calendar cal = Calendar.getInstance();
		int y = cal.get(Calendar.YEAR);
		// Calendar.MONTH counts from zero, so March gives 2 and becomes 3 here.
		int m = cal.get(Calendar.MONTH) + 1;
		int d = cal.get(Calendar.DAY_OF_MONTH);
		// The first piece is empty when both flags match and the accept text when they differ. The
		// second piece depends only on the night flag. For example, ad true with night false gives
		// the accept text and the disagree text, while both true gives an empty piece and the
		// agree text.
		return ResourceUtil.getString("hsp.push.last.alert.msg", 
				AppUtil.getDefaultAppName(ResourceUtil.getContext()), y, m, d,
				isPushAd == isPushAdNight ? "" : ResourceUtil.getString("hsp.push.last.alert.msg.accept.agree"),
				isPushAdNight ? ResourceUtil.getString("hsp.push.last.alert.msg.agree") : ResourceUtil.getString("hsp.push.last.alert.msg.disagree"));
	}

}

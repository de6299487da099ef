package app.mainmenu;

import com.jalberel.praythecatholicnovenaapp.Main_ViewPager.Main_Activity;

import app.StringUtils;
import app.deeplink.DeepLinkInfo;
import app.deeplink.DeepLinkReferralInfo;
import k.a.b.e.d_2;
import k.a.b.h_2;

import org.json.JSONObject;

/**
 * Handles the Branch init result: posts an event, then routes based on the resolved deep link.
 */
public final class BranchInitCallback implements d_2 {
	public final Main_Activity activity;

	public BranchInitCallback( Main_Activity activity ) {
		this.activity = activity;
	}

	public final void a( JSONObject branchReferringParams, h_2 error ) {
		final Main_Activity activity = this.activity;

		NavigationEvent brancInitializedEvent = NavigationEvent.BRANCH_INITIALIZED;
		// The event is posted even when the link is missing or init failed, because the error is
		// not checked.
		activity.eventBus.post( brancInitializedEvent );
		DeepLinkInfo info = activity.sessionManager.resolve( new DeepLinkReferralInfo( branchReferringParams ) );
		String deepLinkDevotionId = info.devotionId;
		String deepLinkProductId = info.productId;

		// new users go through get started first; others open the linked product, else the linked devotion
		if ( activity.isNewUser ) {
			activity.startGetStarted( deepLinkDevotionId, deepLinkProductId );
		} else if ( !StringUtils.isNullOrEmpty( deepLinkProductId ) ) {
			activity.eventBus.openProduct( deepLinkProductId );
		} else if ( !StringUtils.isNullOrEmpty( deepLinkDevotionId ) ) {
			activity.eventBus.openDevotion( deepLinkDevotionId );
		}
	}
}

/*
 * Receives the Branch referral parameters once the SDK finishes initializing on the main screen.
 * It first reports the init event to the navigation manager. It then resolves the parameters into
 * a devotion id and a product id through the activity's link generator and routes the user. For an
 * existing user with neither id, nothing is opened.
 */
package app.mainmenu;

import com.jalberel.praythecatholicnovenaapp.Main_ViewPager.Main_Activity;

import app.StringUtils;
import app.deeplink.DeepLinkInfo;
import app.deeplink.BranchDeepLinkReferralInfo;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONObject;

public final class BranchInitCallback implements Branch.BranchReferralInitListener {
	public final Main_Activity activity;

	public BranchInitCallback( Main_Activity activity ) {
		this.activity = activity;
	}

	@Override
	public final void onInitFinished( JSONObject branchReferringParams, BranchError error ) {
		// Reported before any routing, whether or not error is set.
		activity.navigationManager.onEventCompleted( NavigationEvent.BRANCH_INITIALIZED );
		DeepLinkInfo info = activity.linkGenerator.getDeepLinkInfo( new BranchDeepLinkReferralInfo( branchReferringParams ) );
		String deepLinkDevotionId = info.getDevotionId();
		String deepLinkProductId = info.getProductId();

		// new users go through get started first; others open the linked product, else the linked devotion
		if ( activity.isNewUser ) {
			// Both ids are passed on as they are, possibly null or empty, so get started can
			// forward them.
			activity.startGetStarted( deepLinkDevotionId, deepLinkProductId );
		} else if ( !StringUtils.isNullOrEmpty( deepLinkProductId ) ) {
			activity.navigationManager.navigateToProduct( deepLinkProductId );
		} else if ( !StringUtils.isNullOrEmpty( deepLinkDevotionId ) ) {
			activity.navigationManager.navigateToNovena( deepLinkDevotionId );
		}
	}
}

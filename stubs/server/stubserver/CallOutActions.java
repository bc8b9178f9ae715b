// Replacement server for the app's API (the real service can't be had): this file holds the paid
// call-out. The server decides: callout/token gives a call token only to a user with credit (else
// 10103), naming the back end (0 pjsua, 1 Twilio), which then reaches no telephone line here;
// callout/credits shows the credit and the day's limit; callout/invite checks an invite ID (10106
// no such other user, 10107 an ID already entered) and adds the invite reward, which is 0 unless a
// test sets one; /callOut is the help page that says how credit works and, with uid, names that
// user's invite code. No purchase or offer pays anything. The adverts are the lists a test adds.
package stubserver;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.UUID;

import stubserver.ApiServer.ApiError;

final class CallOutActions {
    CallOutActions(ApiServer s) {
        Store store = s.store;
        s.route("callout/token", true, q -> {
            q.need("number");
            if (store.callOutCredits.getOrDefault(q.user.id, 0) <= 0)
                throw new ApiError(10103, "not enough credit");
            return new JSONObject().fluentPut("type", 1).fluentPut("token", UUID.randomUUID().toString());
        });
        s.route("callout/credits", true, q -> {
            int credits = store.callOutCredits.getOrDefault(q.user.id, 0);
            boolean invited = store.callOutInviters.containsKey(q.user.id);
            return new JSONObject().fluentPut("credits", credits)
                    .fluentPut("show_get_credits", invited ? 0 : store.inviteRewardCredits)
                    .fluentPut("invite_reward_credits", store.inviteRewardCredits)
                    .fluentPut("base_credits", 0).fluentPut("regular_reward_credits", 0)
                    .fluentPut("available_time", 0)
                    .fluentPut("today_credits", Math.min(credits, store.callOutDailyLimit));
        });
        s.route("callout/invite", true, q -> {
            Store.User inviter = store.user(q.num("invite_uid", 0));
            if (inviter == null || inviter.id == q.user.id) throw new ApiError(10106, "invalid invite ID");
            if (store.callOutInviters.containsKey(q.user.id)) throw new ApiError(10107, "invite ID already used");
            store.callOutInviters.put(q.user.id, inviter.id);
            store.callOutCredits.merge(q.user.id, store.inviteRewardCredits, Integer::sum);
            return new JSONObject().fluentPut("credits", store.inviteRewardCredits);
        });
        s.route("/callOut", false, q -> {
            Store.User u = store.user(q.num("uid", 0));
            return "<html><head><title>Call-out credit</title></head><body>Each call out to a phone number uses "
                    + "credit. Enter a friend's invite code to get " + store.inviteRewardCredits
                    + " credits; your friend gets the same." + (u == null ? "" : " Invite code: " + u.id + ".")
                    + "</body></html>";
        });
        s.route("callout/advertisement", true, q -> new JSONObject().fluentPut("list", new JSONArray(store.callOutAds)));
        s.route("setting/advertisementV2", true, q -> new JSONObject().fluentPut("list", new JSONArray(store.settingAds)));
        s.route("advertisement/report", true, q -> new JSONObject().fluentPut("status", 1));
    }
}

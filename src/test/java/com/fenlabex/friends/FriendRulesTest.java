package com.fenlabex.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.fenlabex.baseinfo.ContactFriendInfo;
import com.fenlabex.baseinfo.FriendInfoManager;
import com.fenlabex.baseinfo.NewFriendInfoManager;
import com.fenlabex.baseinfo.UserBean;
import com.fenlabex.start.Device;
import com.fenlabex.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the friends jobs rest on: the new friends list, accepting twice, the phone book's numbers. */
@RunWith(RobolectricTestRunner.class)
public class FriendRulesTest {
    private final Device device = new Device();

    /** A request is kept once, by its newest time; an entry without an id is dropped; only what came from the server counts as unread. */
    @Test
    public void newFriendsKeepTheNewestOfEachRequest() {
        NewFriendInfoManager m = NewFriendInfoManager.getSingleton();
        m.onGetDataCache(NewFriendInfoManager.parseJson2Data(JSON.parseObject(
                "{\"last_update_time\":5,\"list\":[{\"id\":8,\"time\":5,\"name\":\"Cid\",\"suggest_type\":1}]}"), true));
        m.onGetData(NewFriendInfoManager.parseJson2Data(JSON.parseObject("{\"last_update_time\":10,\"list\":["
                + "{\"id\":7,\"time\":10,\"name\":\"Bob\",\"req_content\":\"hi\",\"suggest_type\":1},{\"name\":\"nobody\"}]}"), false));
        m.onGetData(NewFriendInfoManager.parseJson2Data(JSON.parseObject(
                "{\"last_update_time\":20,\"list\":[{\"id\":7,\"time\":6,\"req_content\":\"older\"}]}"), false));
        m.onGetData(NewFriendInfoManager.parseJson2Data(JSON.parseObject(
                "{\"last_update_time\":30,\"list\":[{\"id\":7,\"time\":30,\"req_content\":\"again\",\"suggest_type\":1}]}"), false));
        assertEquals(2, m.getDataList().size());
        assertEquals("again", m.getDataList().get(1).getReqContent());
        assertEquals(1, m.getUnreadNum());
    }

    /** Accepting a request that was already accepted (from the card after the list) leaves one friend. */
    @Test
    public void acceptingTwiceKeepsOneFriend() {
        for (int i = 0; i < 2; i++) {
            UserBean bob = new UserBean();
            bob.setId(7);
            bob.setName("Bob");
            FriendInfoManager.getSingleton().addFriend(bob);
        }
        int count = 0;
        for (FriendInfoManager.ItemType f : FriendInfoManager.getSingleton().getDataList()) {
            count += f.getUser().getId() == 7 ? 1 : 0;
        }
        assertEquals(1, count);
        assertTrue(FriendInfoManager.getSingleton().isFriend(7));
    }

    /** A number written without the country code gets the phone's; the server's match replaces the row of the same name. */
    @Test
    public void contactNumberWithoutCountryCode() {
        assertEquals("+12025551002", Utils.normalizeMobileNumber("(202) 555-1002"));
        assertEquals("+442071234567", Utils.normalizeMobileNumber("+44 20 7123 4567"));
        ContactFriendInfo local = contact("Bob", "2025551002");
        assertTrue(local.isEquals(contact("Bob", "+12025551002")));
        assertFalse(local.isEquals(contact("Rob", "+12025551002")));
        assertFalse(local.isEquals(contact("Bob", "+12025551003")));
    }

    private static ContactFriendInfo contact(String name, String phone) {
        ContactFriendInfo c = new ContactFriendInfo();
        c.setName(name);
        c.setPhone(phone);
        return c;
    }
}

/*
 * Shows a live chat room stored under the "chat" node of Firebase Realtime Database. onUpdate sets
 * things up once: it wires the list, the send button and the top pull, reads locally stored
 * history into pendingMessages, then calls getHistory. getHistory attaches childListener to a
 * query for up to historyPageSize children. Every delivered child goes through handleChild, which
 * appends keys not already in chatHistory and, when the key matches a stored message, appends the
 * stored messages as well. Sending pushes an oChat once an ad event arrives. chatHistory and
 * pendingMessages are static, so all instances share them.
 */
package com.peldatro.americanbbw.tabs;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.peldatro.americanbbw.MainActivity;
import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.adapters.ChatAdapter;
import com.peldatro.americanbbw.exApplication;
import com.peldatro.americanbbw.interfaces.UpdateListener;
import com.peldatro.americanbbw.objects.oChat;
import com.peldatro.americanbbw.objects.oChatIndexed;
import com.peldatro.americanbbw.util.CommonUtils;
import com.peldatro.americanbbw.util.FileStore;
import com.peldatro.americanbbw.util.ProfileIcons;
import com.peldatro.americanbbw.widgets.SnackbarHelper;
import com.peldatro.americanbbw.widgets.exButtonComp;
import com.peldatro.americanbbw.widgets.exListView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class tabChat extends LinearLayout implements UpdateListener {

    // UI
    private exListView listView;
    private EditText editText;
    private exButtonComp sendButton;

    /**
     * Lets the anonymous listeners reach this view.
     */
    private tabChat self;

    /**
     * Makes onUpdate do its setup only once per instance.
     */
    private boolean initialized = false;

    // Chat
    private DatabaseReference chatRef;
    /**
     * Displays chatHistory, so it must be notified after each change to that list.
     */
    private ChatAdapter adapter;
    /**
     * onUpdate replaces this shared list with a new empty one, which drops entries from an earlier
     * instance.
     */
    private static ArrayList<oChatIndexed> chatHistory;
    private final String nodeName = "chat";
    /**
     * Size of each history query, and the number of children loadCount must reach before a top
     * pull requests another page.
     */
    private int historyPageSize = 10;
    /**
     * A page is requested only while chatHistory holds at most this many entries: at 100 entries
     * one more page of up to 10 is allowed, reaching 110, and at 101 the header shows its end
     * state.
     */
    private int maxHistorySize = 100;
    /**
     * Counts every child delivered since the last page request, live messages included; the
     * top-pull handler resets it.
     */
    private int loadCount = 0;
    /**
     * Stored messages waiting to be merged; it stays null when no stored history parsed, and it is
     * emptied after the merge.
     */
    private static ArrayList<oChatIndexed> pendingMessages;

    /**
     * All queries built by getHistory share this listener, so old pages and new messages alike
     * reach handleChild.
     */
    com.google.firebase.database.ChildEventListener childListener;

    public tabChat(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only onChildAdded does any work. The other callbacks ignore their events.
        childListener = new com.google.firebase.database.ChildEventListener() {
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                handleChild(dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
            }
        };
        // The listener is only attached in getHistory, which onUpdate calls after listView,
        // chatHistory and adapter exist, so handleChild can rely on them.
        self = this;
    }


    /**
     * Runs for each child from any attached query. Any exception, such as a child with no value
     * making toString throw, is swallowed, so that child is skipped but still counted.
     */
    private void handleChild(DataSnapshot dataSnapshot) {

        // Counted before parsing, so children that turn out to be duplicates or unreadable still
        // count toward the next-page threshold.
        loadCount++;
        // Hides the loader that onUpdate showed, once the first child arrives.
        listView.hideHeaderLoader();

        try {
            String key = dataSnapshot.getKey();
            String value = dataSnapshot.getValue().toString();

            if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                // Maps the child's "u" and "m" values onto oChat.
                oChat chat = dataSnapshot.getValue(oChat.class);
                if(chat != null) {
                    oChatIndexed message = new oChatIndexed(key, chat.getU(), chat.getM());

                    boolean existed = false;

                    // Several queries share childListener, so the same key can arrive more than
                    // once; this scan keeps one entry per key.
                    for (oChatIndexed entry : chatHistory) {
                        if (message.getIndex().equals(entry.getIndex()))
                            existed = true;
                    }
                    if(!existed) {
                        chatHistory.add(message);
                        adapter.notifyDataSetChanged();
                    }
                }
                // append the stored messages once the received node is one of them
                boolean gotBaseNode = false;

                // Pending messages are flushed only when key matches one of their indexes. The list
                // is cleared afterwards, so the flush happens once. It is null without saved
                // history.
                for(int i = 0; pendingMessages != null && i < pendingMessages.size(); i ++){
                    if(key.equals(pendingMessages.get(i).getIndex()))
                        gotBaseNode = true;
                }

                // Merge example: with stored keys A, B, C and key B arriving, B is added above,
                // then A and C follow in stored order, giving B, A, C.
                if(gotBaseNode) {
                    for (int i = 0; i < pendingMessages.size(); i++) {
                        // The entry with this key was added above from the listener.
                        if (!key.equals(pendingMessages.get(i).getIndex()))
                            chatHistory.add(pendingMessages.get(i));
                        adapter.notifyDataSetChanged();
                    }
                    // Marks the top of the list as the end once stored history is merged.
                    listView.showHeaderEnd();
                    pendingMessages.clear();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * With history present, the query is built from the index of chatHistory.get(0). Otherwise it
     * asks for the last historyPageSize children of the node.
     */
    private void getHistory() {
        (chatHistory.size() > 0
                ? chatRef.child(nodeName).endAt(chatRef.getKey(), chatHistory.get(0).getIndex()).limitToLast(historyPageSize)
                : chatRef.child(nodeName).limitToLast(historyPageSize)).addChildEventListener(childListener);
    }

    /**
     * Setup order matters: the list view, chatHistory and adapter must exist before getHistory
     * attaches the listener whose callbacks use them.
     */
    @Override
    public void onUpdate() {
        if(initialized)
            return;

        initialized = true;

        listView = self.findViewById(R.id.listView);
        // Stays visible until handleChild receives the first child.
        listView.showHeaderLoader();

        editText = self.findViewById(R.id.edit);
        sendButton = self.findViewById(R.id.btn);


        // The adapter is bound to this new list, so every later add in handleChild shows up after
        // notifyDataSetChanged.
        chatHistory = new ArrayList<>();
        adapter = new ChatAdapter(listView.getContext(), chatHistory);
        listView.setAdapter(adapter);

        // Root reference; reads and writes all go under its "chat" child.
        chatRef = FirebaseDatabase.getInstance().getReference();

        // Load missing icons
        listView.setScrollStopListener(new com.peldatro.americanbbw.widgets.exListView.OnScrollStopListener() {
            @Override
            public void onScrollStopped() {
                ProfileIcons.loadUnknownProfiles(listView);
            }
        });

        sendButton.setClickListener(new com.peldatro.americanbbw.widgets.ButtonClickListener() {
            @Override
            public void onClicked(exButtonComp v) {

                // Ignores taps while a send is pending, so one tap leads to at most one push.
                if(sendButton.isLoading())
                    return;

                sendButton.startLoading();
                CommonUtils.toggleKeyboard(self, true);

                // The text is read and sent only when the ad listener fires, not at tap time, and
                // the event string itself is not used.
                MainActivity.getActivity(self).attachAdListener(new MainActivity.AdEventListener() {
                    @Override
                    public void onAdEvent(String event) {
                        // Trimmed, so input that is only whitespace counts as empty.
                        String msgText = editText.getText().toString().trim();

                        if(TextUtils.isEmpty(msgText)) {
                            SnackbarHelper.showAlert(self, getResources().getString(R.string.hint_enter_words));
                        }else {
                            // Text that CommonUtils.isRecentMessage flags is refused with an alert
                            // instead of being sent.
                            if (!CommonUtils.isRecentMessage(msgText)) {

                                oChat msg = new oChat(exApplication.userToken, msgText);
                                // push() creates a child under a generated key; the message
                                // reaches chatHistory through childListener, since nothing adds it
                                // locally.
                                chatRef.child(nodeName).push().setValue(msg);

                                editText.setText("");
                            } else {
                                SnackbarHelper.showAlert(self, getResources().getString(R.string.error_repeated_similar_message));
                            }
                        }
                        // Runs after every branch, so the button can be used again whether the
                        // send succeeded or was refused.
                        sendButton.stopLoading();
                    }
                });
            }
        });

        listView.setTopPullListener(new com.peldatro.americanbbw.widgets.exListView.OnTopPullListener() {
            @Override
            public void onTopPulled() {
                // Example: a page that delivered 10 children leaves loadCount at 10, so a pull
                // with 40 entries requests another page; a page of 7 leaves it at 7, and the pull
                // shows the end instead.
                if(loadCount >= historyPageSize && chatHistory.size() <= maxHistorySize)
                {
                    // Reset before the request, so the next pull waits until the new page has
                    // delivered its children.
                    loadCount = 0;
                    getHistory();
                }else
                    listView.showHeaderEnd();
            }
        });


        // Stored history is a JSON array of objects with "index", "user" and "message" keys.
        String chatHis = FileStore.readChatHistory();
        if(!TextUtils.isEmpty(chatHis)){
            try {

                JSONArray chats = new JSONArray(chatHis);

                // Created only after the text parses as an array; otherwise it stays null, which
                // handleChild's loop condition allows for.
                pendingMessages = new ArrayList<>();

                for(int i = 0; i < chats.length(); i ++){

                    JSONObject aChat = chats.getJSONObject(i);

                    // getString throws on a missing key, which jumps to the catch and then to the
                    // plain getHistory below; messages parsed before that stay in pendingMessages.
                    oChatIndexed message = new oChatIndexed(aChat.getString(oChatIndexed.Index), aChat.getString(oChatIndexed.Username), aChat.getString(oChatIndexed.Message));
                    pendingMessages.add(message);
                }
                // Returning here keeps getHistory from being called a second time below.
                getHistory();
                return;

            } catch (JSONException e) {
            }
        }

        // Reached when there is no stored history or it failed to parse.
        getHistory();
    }
}

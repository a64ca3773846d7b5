/*
 * Shows the current user's group chats in a one-column list and lets the user refresh, edit,
 * delete or leave a group through a context menu. The list first comes from the local
 * DatabaseHelper cache. When that is empty, on pull-to-refresh, or after a successful edit,
 * getListGroup reads the user's group ids from the Realtime Database, and getGroupInfo then
 * fetches each group's members and info one after another, caching each one and redrawing after
 * the last. Deleting and leaving run as chains of asynchronous Firebase calls whose callbacks
 * update listGroup, the adapter, the cache and the progress dialogs. listGroup is handed to
 * GroupListAdapter, and each change to it here is followed by an adapter notify call.
 */
package com.dalsano.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dalsano.app.R;
import com.dalsano.app.data.AppConstants;
import com.dalsano.app.data.DatabaseHelper;
import com.dalsano.app.model.GroupChat;
import com.yarolegovich.lovelydialog.LovelyInfoDialog;
import com.yarolegovich.lovelydialog.LovelyProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
    /**
     * Request code for the edit screen; onActivityResult matches it to decide whether to reload.
     */
    public static final int REQUEST_EDIT_GROUP=0;
    /**
     * Menu item ids compared with item.getItemId() in onContextItemSelected.
     */
    public static final int CONTEXT_MENU_DELETE=1;
    public static final int CONTEXT_MENU_EDIT=2;
    public static final int CONTEXT_MENU_LEAVE=3;
    /**
     * Extra key under which each context menu item's intent carries the row position.
     */
    public static final String CONTEXT_MENU_KEY_INTENT_DATA_POS="pos";

    private RecyclerView recyclerListGroups;
    /**
     * Created in onCreateView, so it is null until the view exists.
     */
    public FloatButtonClickListener onClickFloatButton;
    private ArrayList<GroupChat> listGroup;
    private GroupListAdapter adapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Dismissed by the final success of deleteGroup or by any of its failure handlers.
     */
    LovelyProgressDialog progressDialog;
    /**
     * Shown by the leave menu case before leaveGroup runs, and dismissed by each of leaveGroup's
     * outcomes.
     */
    LovelyProgressDialog waitingLeavingGroup;


    /**
     * Walks listGroup by index, one group at a time. Each step reads group/<id> once, merges its
     * members and its name and admin into that GroupChat, caches it, and then calls itself with
     * index+1 from the callback, so only one read is in flight at a time. Example: with three
     * groups, reads run for 0, 1 and 2, and the call with 3 redraws the list and stops the
     * spinner.
     */
    private void getGroupInfo(final int indexGroup){
        if(indexGroup==listGroup.size()){
            adapter.notifyDataSetChanged();
            mSwipeRefreshLayout.setRefreshing(false);
        }
        else {
            FirebaseDatabase.getInstance().getReference().child("group/" + listGroup.get(indexGroup).id).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A missing group node skips the merge, but the group is still cached below
                    // with only its id.
                    if(dataSnapshot.getValue()!=null){
                        HashMap<String, Object> hashMap = (HashMap<String, Object>) dataSnapshot.getValue();
                        // The member node is cast to a list indexed by position, the same indexing
                        // leaveGroup relies on when it removes a member; names are appended to
                        // whatever the GroupChat already holds.
                        ArrayList<String> listmember= (ArrayList<String>) hashMap.get("member");
                        HashMap<String, String> hashMap1= (HashMap<String, String>) hashMap.get("groupInfo");
                        for(String x:listmember)
                            listGroup.get(indexGroup).member.add(x);
                        listGroup.get(indexGroup).groupInfo.put("name",hashMap1.get("name"));
                        listGroup.get(indexGroup).groupInfo.put("admin",hashMap1.get("admin"));
                    }
                    DatabaseHelper.getInstance(getActivity()).addGroup(listGroup.get(indexGroup));
                    Log.d("GroupFragment", listGroup.get(indexGroup).id+": "+dataSnapshot.toString());
                    getGroupInfo(indexGroup+1);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A cancelled read skips this group without caching it, and the chain goes on.
                    getGroupInfo(indexGroup+1);
                }
            });
        }
    }
    /**
     * Reads user/<UID>/group once and turns each child value into a GroupChat holding only an id;
     * the child keys are ignored. It appends to listGroup without clearing it, so callers clear
     * the list first or call it only when the list is empty.
     */
    private void getListGroup(){
        FirebaseDatabase.getInstance().getReference().child("user/" + AppConstants.UID + "/group").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.getValue()!=null){
                    HashMap<String, Object> map= (HashMap<String, Object>) dataSnapshot.getValue();
                    for(Object key:map.keySet()){
                        String value= (String) map.get(key.toString());
                        GroupChat groupChat=new GroupChat();
                        groupChat.id=value;
                        listGroup.add(groupChat);
                    }
                    getGroupInfo(0);
                }else{
                    // No group node at all: the list is redrawn empty and the spinner stops.
                    mSwipeRefreshLayout.setRefreshing(false);
                    adapter.notifyDataSetChanged();
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On a cancelled read only the spinner stops; the list keeps whatever it held.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

    }
    /**
     * Copies the current contents of group/<id> to deleted_groups/<id>; a cancelled read is
     * ignored, so no copy is made in that case.
     */
    private void storeDeletedGroups(final GroupChat group)
    {
        FirebaseDatabase.getInstance().getReference().child("group/" + group.id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {


                Log.i( "group.idgroup.id--", group.id+"" );
                FirebaseDatabase.getInstance().getReference().child("deleted_groups/" + group.id).setValue(dataSnapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
    // Removes the group from every member's group list one by one, then removes the group itself
    public void deleteGroup(final GroupChat group, final int index){
        // Each branch chooses its task and failure handler, and both are joined at the end, so
        // every removeValue gets exactly one failure listener.
        Task task;
        OnFailureListener onError;
        // Example: with members [a, b], the calls with index 0 and 1 remove user/a/group/<id> and
        // user/b/group/<id>, and the call with index 2 removes group/<id>.
        if(index==group.member.size()){
            task = FirebaseDatabase.getInstance().getReference().child("group/" + group.id).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    // An unsuccessful completion is left to the failure listener attached below.
                    if(!task.isSuccessful()) return;
                    progressDialog.dismiss();
                    // The cache entry and the list row go only after the server removal has
                    // succeeded.
                    DatabaseHelper.getInstance(getActivity()).deleteGroup(group.id);
                    listGroup.remove(group);
                    adapter.notifyDataSetChanged();
                    Toast.makeText(getActivity(),getResources().getString(R.string.Deleted_group),Toast.LENGTH_SHORT).show();
                }
            });
            onError=new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    progressDialog.dismiss();
                    // The group is put back at the end of the list, not at its former position.
                    listGroup.add(group);
                    adapter.notifyDataSetChanged();
                    new LovelyInfoDialog(getActivity())
                            .setTopColorRes(R.color.colorAccent)
                            .setIcon(R.drawable.ic_dialog_delete_group)
                            .setTitle(getResources().getString(R.string.false_txt))
                            .setMessage(getResources().getString(R.string.cant_dlt_grp))
                            .setCancelable(false)
                            .setConfirmButtonText(getResources().getString(R.string.ok))

                            .show();
                }
            };
        }else{
            // Removes one member's link; its successful completion moves on to the next index.
            task = FirebaseDatabase.getInstance().getReference().child("user/" + group.member.get(index) + "/group/" + group.id).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if(!task.isSuccessful()) return;
                    // Links that were already removed stay removed if a later step fails, because
                    // the chain only stops.
                    deleteGroup(group, index+1);
                }
            });
            onError=new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    progressDialog.dismiss();
                    // A failure on a member link shows the connection message, while a failure on
                    // the final group removal shows cant_dlt_grp.
                    listGroup.add(group);
                    adapter.notifyDataSetChanged();
                    new LovelyInfoDialog(getActivity())
                            .setTopColorRes(R.color.colorAccent)
                            .setIcon(R.drawable.ic_dialog_delete_group)
                            .setTitle(getResources().getString(R.string.false_txt))
                            .setMessage(getResources().getString(R.string.cant_connect_server))
                            .setCancelable(false)
                            .setConfirmButtonText(getResources().getString(R.string.ok))

                            .show();
                }
            };
        }
        task.addOnFailureListener(onError);

    }
    public void leaveGroup(final GroupChat group){
        // Queries the group's member entries whose value equals the current UID.
        FirebaseDatabase.getInstance().getReference().child("group/"+group.id+"/member").orderByValue().equalTo(AppConstants.UID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final String[] index={""};
                // No matching member entry: the waiting dialog closes and an error is shown.
                if(dataSnapshot.getValue()==null){
                    waitingLeavingGroup.dismiss();
                    new LovelyInfoDialog(getActivity())
                            .setTopColorRes(R.color.colorAccent)
                            .setTitle(getResources().getString(R.string.error))
                            .setMessage(getResources().getString(R.string.error_leving_grp))
                            .show();
                }
                else{
                    // The result is cast to a list by member position, in which only matching
                    // positions are non-null. The loop keeps the last such position, so [null,
                    // UID] gives "1".
                    List<Object> list= (List<Object>) dataSnapshot.getValue();
                    for(int i=0; i<list.size(); i++)
                        if(list.get(i)!=null)
                            index[0]="" + i;

                    // The user's own link to the group is removed without waiting for or checking
                    // the result; only the member removal below drives the UI.
                    FirebaseDatabase.getInstance().getReference().child("user").child(AppConstants.UID).child("group").child(group.id).removeValue();
                    FirebaseDatabase.getInstance().getReference().child("group/" + group.id + "/member").child(index[0]).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // An unsuccessful completion is left to the failure listener.
                            if(!task.isSuccessful()) return;
                            waitingLeavingGroup.dismiss();
                            listGroup.remove(group);
                            adapter.notifyDataSetChanged();
                            DatabaseHelper.getInstance(getActivity()).deleteGroup(group.id);
                            new LovelyInfoDialog(getActivity())
                                    .setTopColorRes(R.color.colorAccent)
                                    .setTitle(getResources().getString(R.string.success))
                                    .setMessage(getResources().getString(R.string.leving_grp_success))
                                    .show();
                        }

                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            waitingLeavingGroup.dismiss();
                            new LovelyInfoDialog(getActivity())
                                    .setTopColorRes(R.color.colorAccent)
                                    .setTitle(getResources().getString(R.string.error))
                                    .setMessage(getResources().getString(R.string.error_leving_grp))
                                    .show();
                        }

                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                waitingLeavingGroup.dismiss();
                new LovelyInfoDialog(getActivity())
                        .setTopColorRes(R.color.colorAccent)
                        .setTitle(getResources().getString(R.string.error))
                        .setMessage(getResources().getString(R.string.error_leving_grp))
                        .show();
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful edit, the list, the adapter's static listFriend and the local
        // database are all reset, and the groups are reloaded from the server.
        if (requestCode == GroupFragment.REQUEST_EDIT_GROUP && resultCode==Activity.RESULT_OK) {
            listGroup.clear();
            GroupListAdapter.listFriend=null;
            DatabaseHelper.getInstance(getActivity()).dropDB();
            getListGroup();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case CONTEXT_MENU_DELETE:
                // Reads the row position from the item's intent, with -1 if the extra is absent.
                int pos=item.getIntent().getIntExtra(CONTEXT_MENU_KEY_INTENT_DATA_POS,-1);
                // Only the group's admin, whose id must equal the current UID, may delete it.
                if(listGroup.get(pos).groupInfo.get("admin").equals(AppConstants.UID)) {
                    GroupChat deletedGroup = listGroup.get(pos);
                    // The row leaves the list before the remote deletion starts; a failure puts it back.
                    listGroup.remove(pos);
                    // The adapter is told of the single removed row; the server work that follows
                    // is asynchronous.
                    adapter.notifyItemRemoved(pos);
                    if (deletedGroup != null){
                        storeDeletedGroups(deletedGroup);
                        deleteGroup(deletedGroup, 0);
                    }
                    }
                    else{
                        Toast.makeText(getActivity(),getResources().getString(R.string.u_r_not_admin),Toast.LENGTH_LONG).show();
                    }
                break;
            case CONTEXT_MENU_EDIT:
                pos=item.getIntent().getIntExtra(CONTEXT_MENU_KEY_INTENT_DATA_POS,-1);
                // The admin gets AddGroupActivity with the groupId. Its result comes back to
                // onActivityResult under REQUEST_EDIT_GROUP.
                if(listGroup.get(pos).groupInfo.get("admin").equals(AppConstants.UID)){
                    Intent intent=new Intent(getActivity(), AddGroupActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("groupId", listGroup.get(pos).id);
                    startActivityForResult(intent, REQUEST_EDIT_GROUP);
                }else{
                    Toast.makeText(getActivity(),getResources().getString(R.string.u_r_not_admin),Toast.LENGTH_LONG).show();
                }

                break;
            case CONTEXT_MENU_LEAVE:
                pos=item.getIntent().getIntExtra(CONTEXT_MENU_KEY_INTENT_DATA_POS,-1);
                // The admin cannot leave; any other member sees the waiting dialog while
                // leaveGroup runs.
                if(listGroup.get(pos).groupInfo.get("admin").equals(AppConstants.UID)){
                    Toast.makeText(getActivity(),getResources().getString(R.string.Admin_cannot_leave_group),Toast.LENGTH_LONG).show();
                }
                else{
                    waitingLeavingGroup.show();
                    leaveGroup(listGroup.get(pos));
                }

                break;
            default:
                // Ids not handled here go to the default handling.
                return super.onContextItemSelected(item);
        }
        // Handled here, so the menu does not go on to start the item's bare intent.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.fragment_group, container, false);
        // The first rows come from the local cache; the server is queried only when the cache is
        // empty.
        listGroup=DatabaseHelper.getInstance(getActivity()).getListGroups();
        recyclerListGroups=view.findViewById(R.id.recycleListGroup);
        mSwipeRefreshLayout=view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // A span count of 1 gives a single column.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1 );
        recyclerListGroups.setLayoutManager(layoutManager);
        adapter=new GroupListAdapter(getActivity(), listGroup);
        recyclerListGroups.setAdapter(adapter);
        onClickFloatButton=new FloatButtonClickListener();

        // Both dialogs are built once for each view creation and reused by the delete and leave
        // flows.
        progressDialog = new LovelyProgressDialog(getActivity())
                .setCancelable(false)
                .setIcon(R.drawable.ic_dialog_delete_group)
                .setTitle("Deleting....")
                .setTopColorRes(R.color.colorAccent);

        waitingLeavingGroup = new LovelyProgressDialog(getActivity())
                .setCancelable(false)
                .setIcon(R.drawable.ic_dialog_delete_group)
                .setTitle("Group leaving....")
                .setTopColorRes(R.color.colorAccent);

        if (listGroup.size()==0){
            // Setting the refreshing state from code does not call onRefresh, so the load is
            // started directly on the next line.
            mSwipeRefreshLayout.setRefreshing(true);
            getListGroup();
        }
        return view;
    }

    @Override
    public void onRefresh() {
        // The list and cache are emptied and the list is redrawn before the reload, so stale rows
        // disappear while the reload runs.
        listGroup.clear();
        GroupListAdapter.listFriend=null;
        DatabaseHelper.getInstance(getActivity()).dropDB();
        adapter.notifyDataSetChanged();
        getListGroup();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * getInstance stores a context and returns this same instance, but onClick uses the fragment's
     * activity. That activity opens AddGroupActivity with no groupId extra.
     */
    public class FloatButtonClickListener implements View.OnClickListener{
        Context context;
        public FloatButtonClickListener getInstance(Context context){
            this.context=context;
            return this;
        }

        @Override
        public void onClick(View v) {
            getActivity().startActivity(new Intent(getActivity(), AddGroupActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
    }
}

/*
 * Abstract list screen that shows an expandable list in the dashboard layout and keeps it current
 * while the fragment is resumed. onCreate builds a sync listener, onResume registers it for photo
 * batch, photo and work order syncs and triggers a first update, and onPause unregisters it. Each
 * update runs on the UI thread, lets the subclass attach its adapter the first time, then asks it
 * to reload. The sort menu item opens a radio dialog whose second button passes the chosen sort
 * type to the subclass, which supplies the adapter, the sorting and the reloading.
 */
package com.alnonor.mobile.screens.expandablelistview;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fohlder.mobile.R;
import com.alnonor.mobile.ListAdapter.ListSortTypes;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.screens.camera.CameraActivity;
import com.alnonor.mobile.screens.customview.CustomDialog;
import com.alnonor.mobile.screens.dashboard.LandingActivity;
import com.alnonor.mobile.screens.playback.PlaybackActivity;
import com.alnonor.mobile.synclog.SyncLogObjectType;
import com.alnonor.mobile.webservices.sync.SyncManagerService;

public abstract class ListViewFragment extends Fragment implements CustomDialog.DialogListener
{
    /**
     * Created once in onCreate so that onResume and onPause register and unregister the same
     * instance.
     */
    private SyncManagerService.OnSyncListener  mListRefresher;
    /**
     * Assigned in onCreateView and null before then, which the finish callback and the update
     * runnable check for.
     */
    private ExpandableListView                 mListView;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        this.setHasOptionsMenu( true );

        // Both callbacks react only to the three types the fragment registers for; any other type
        // is ignored.
        mListRefresher = new SyncManagerService.OnSyncListener()
        {
            @Override
            public void onSyncTypeFinished( SyncLogObjectType logType )
            {
                switch ( logType )
                {
                    case PhotoBatch:
                    case Photo:
                    case WorkOrder:

                        // Skips the refresh until onCreateView has assigned the list view.
                        if ( mListView != null ) ListViewFragment.this.update();
                        break;
                    default:
                        //Do Nothing.
                }
            }

            @Override
            public void onSyncPageComplete( SyncLogObjectType logType )
            {
                switch ( logType )
                {
                    case PhotoBatch:
                    case Photo:
                    case WorkOrder:
                        // Refreshes after every completed page, not only when the type finishes,
                        // so the list can change part way through a sync.
                        ListViewFragment.this.update();
                        break;
                    default:
                        //Do Nothing.
                }
            }

        };
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch ( item.getItemId() )
        {
            case R.id.action_sort:
                // Offers four options in this order: name ascending, name descending, date created
                // descending, date created ascending, with labels localized through
                // DBResourceHelper.
                CustomDialog dlg = CustomDialog.newRadioInstance( "sort",
                        DBResourceHelper.getLocaleString( R.string.sorting_options ),
                        DBResourceHelper.getLocaleString( R.string.photoset_name_asc ),
                        DBResourceHelper.getLocaleString( R.string.photoset_name_desc ),
                        DBResourceHelper.getLocaleString( R.string.date_created_desc ),
                        DBResourceHelper.getLocaleString( R.string.date_created_asc ), null, null );
                // This fragment receives the dialog's button callbacks, and only the second button
                // acts.
                dlg.setAllOnClickListener( this );
                dlg.show( getActivity().getSupportFragmentManager(), "sort" );
                break;

            default:
                break;
        }

        // Returns the superclass result in every branch, including after the sort dialog is shown.
        return super.onOptionsItemSelected( item );
    }

    private void update( )
    {
        //Attach the adapter if needed and reload the list on the UI thread
        if ( isAdded() && isResumed() && getActivity() != null )
        {
            // The guard above drops updates while the fragment is detached or paused.
            // runOnUiThread runs the body at once when already on the UI thread and otherwise
            // posts it, so a callback from any thread can touch views.
            getActivity().runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    // Because the adapter is attached only while it is null, setListAdapter runs
                    // once per created view, while reloadList runs on every update.
                    if ( mListView != null && mListView.getAdapter() == null )
                    {
                        setListAdapter( mListView );
                    }

                    reloadList();
                }
            } );
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View view = inflater.inflate( R.layout.dashboard_fragment, container, false );
        mListView = (ExpandableListView) view.findViewById( R.id.listView );

        LinearLayout emptyView = (LinearLayout) view.findViewById( R.id.emptyview );

        TextView emptyTV = (TextView) emptyView.findViewById( R.id.empty_text_view );
        emptyTV.setText( DBResourceHelper.getLocaleString( R.string.no_content_display ) );

        // The list shows the inflated empty layout, with its localized no-content text, whenever
        // the adapter reports no rows.
        mListView.setEmptyView( emptyView );

        ImageButton footerButton = (ImageButton) view.findViewById( R.id.camera_button );

        // Hidden on the landing and playback screens; the listener below is still set, but a GONE
        // view cannot be clicked.
        if ( getActivity() instanceof LandingActivity || getActivity() instanceof PlaybackActivity )
        {
            footerButton.setVisibility( View.GONE );
        }

        footerButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                VerifiedMobileApplication.launchCamera( getActivity(), CameraActivity.class );
            }
        } );

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // PhotoBatch, Photo and WorkOrder are registered. onPause removes the same pairs so no
        // callbacks reach a paused fragment.
        SyncManagerService.registerListener( mListRefresher, SyncLogObjectType.PhotoBatch );
        SyncManagerService.registerListener( mListRefresher, SyncLogObjectType.Photo );
        SyncManagerService.registerListener( mListRefresher, SyncLogObjectType.WorkOrder );

        // Refreshes right after registering, so the list is reloaded on resume without waiting for
        // a sync event.
        update();
    }

    @Override
    public void onPause()
    {
        SyncManagerService.unregisterListener( mListRefresher, SyncLogObjectType.PhotoBatch );
        SyncManagerService.unregisterListener( mListRefresher, SyncLogObjectType.Photo );
        SyncManagerService.unregisterListener( mListRefresher, SyncLogObjectType.WorkOrder );
        super.onPause();
    }

    @Override
    public void onFirstBtnClicked( CustomDialog thisDialog )
    {

    }

    @Override
    public void onSecondBtnClicked( CustomDialog thisDialog )
    {
        // Applies the option selected in the radio dialog; the subclass decides how to sort and
        // refresh.
        doSort( thisDialog.getSortType() );
    }

    /**
     * Called from update on the UI thread whenever the list view has no adapter yet.
     */
    protected abstract void setListAdapter( ExpandableListView listView );

    protected abstract void doSort( ListSortTypes.SortType sortType );

    /**
     * Called on the UI thread after each resume or sync-triggered update.
     */
    protected abstract void reloadList();

}

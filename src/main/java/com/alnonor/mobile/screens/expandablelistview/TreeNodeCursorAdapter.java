/*
 * Cursor-backed version of the tree adapter with the same row model: rows are the root's flattened
 * marked list, and a click on a non-leaf row animates and then toggles the node's mark. Until a
 * root is set, the adapter reports no rows and refreshes do nothing. It also records whether the
 * user has clicked any row, and it lets an owner listener run before the built-in expand and
 * collapse handling.
 */
package com.alnonor.mobile.screens.expandablelistview;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

public abstract class TreeNodeCursorAdapter<T> extends AnimationCursorAdapter implements AnimationAdapter.AnimationAdapterListener
{
    protected TreeNode<T> mRootNode;
    protected List<TreeNode<T>> mFlattenedNodes;
    
    /**
     * Holds the cursor from the constructor or from setCursor, for subclasses.
     */
    protected Cursor mCursor;
    final AdapterView.OnItemClickListener listClickListener;
    /**
     * Becomes true on the first click of any row, leaf or not; nothing in this class sets it back.
     */
    private boolean           mHadUserClick;
    
    public boolean hadUserClick( )
    {
        return mHadUserClick;
    }
    
    public TreeNodeCursorAdapter( Context context, Cursor c, boolean autoRequery, ListView listView )
    {
        super( context, c, autoRequery, listView );
        
        mCursor = c;
        
        // Built in the constructor so it can be installed directly and also wrapped by
        // setOwnerItemClickListener.
        listClickListener = new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick( final AdapterView<?> adapter, final View view, final int position, final long id )
            {
                mHadUserClick = true;
                
                final List<TreeNode<T>> listItems = mFlattenedNodes;
                final TreeNode<T> treeNode = listItems.get( position );
                
                if ( !treeNode.isLeaf() )
                {
                    if ( treeNode.isMarked )
                    {
                        // All visible descendants animate out together, and the marks are cleared
                        // only after the animation completes.
                        final List<TreeNode<T>> allOpenedItems = treeNode.getFlattenedListMarked();
                        animateRowsOut( position, allOpenedItems, new AnimationCursorAdapter.AnimationAdapterListener()
                        {
                            @Override
                            public void didCompleteAnimation( )
                            {
                                treeNode.isMarked = false;
                                treeNode.unmarkDescendants();
                                
                                notifyDataSetChanged();
                            }
                        } );
                    }
                    else
                    {
                        
                        // Expanding shows direct children only; their marks were cleared at the
                        // last collapse.
                        animateRowsIn( position, treeNode.getChildren(), new AnimationCursorAdapter.AnimationAdapterListener()
                        {
                            @Override
                            public void didCompleteAnimation( )
                            {
                                treeNode.isMarked = true;
                                
                                notifyDataSetChanged();
                            }
                        } );
                    }
                }
            }
        };
        
        listView.setOnItemClickListener( listClickListener );
    }
    
    public void setOwnerItemClickListener( final AdapterView.OnItemClickListener listener )
    {
        // Replaces the list view's click listener with a wrapper: the owner's listener runs first,
        // then the expand and collapse handling, so the owner sees the row before its mark
        // changes. listener must not be null.
        mListView.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id )
            {
                listener.onItemClick( parent, view, position, id );
                listClickListener.onItemClick( parent, view, position, id );
            }
        } );
    }
    
    public void setRootNode( TreeNode<T> rootNode )
    {
        mRootNode = rootNode;
        this.notifyDataSetChanged();
    }
    
    @Override
    public void notifyDataSetChanged( )
    {
        // With no root the call returns without notifying the superclass, and getCount keeps
        // reporting 0.
        if ( mRootNode != null )
        {
            mFlattenedNodes = mRootNode.getFlattenedListMarked();
            super.notifyDataSetChanged();
        }
    }
    
    public TreeNode<T> getRootNode( )
    {
        return mRootNode;
    }
    
    @Override
    public int getCount( )
    {
        final List<TreeNode<T>> openList = mFlattenedNodes;
        // Reports zero before the first root is set, so getView is not asked for rows from a null
        // list.
        return openList == null ? 0 : openList.size();
    }
    
    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        final List<TreeNode<T>> openList = mFlattenedNodes;
        final TreeNode<T> treeNode = openList.get( position );
        return getViewForItem( treeNode, convertView );
    }
    
    public TreeNode<T> getNodeAtIndex( int index )
    {
        return mFlattenedNodes.get( index );
    }
    
    protected void setCursor( Cursor c )
    {
        // Reassigns only this field; the cursor held by the superclass is not touched here.
        mCursor = c;
    }
    
}

/*
 * Abstract animated list adapter that shows a TreeNode hierarchy as flat rows, one per visible
 * node. The rows are the root's flattened marked list, rebuilt on every notifyDataSetChanged, so
 * the root itself is never a row and nothing shows unless the root is marked. Clicking a non-leaf
 * row collapses or expands it through the animation methods, and the marks change only once the
 * animation completes.
 */
package com.alnonor.mobile.screens.expandablelistview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

public abstract class TreeNodeAdapter<T> extends AnimationAdapter implements AnimationAdapter.AnimationAdapterListener
{
    protected TreeNode<T> mRootNode;
    /**
     * Each list position indexes straight into this list, which is rebuilt on every refresh.
     */
    protected List<TreeNode<T>> mFlattenedNodes;

    final AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick( final AdapterView<?> adapter, final View view, final int position, final long id )
        {
            final List<TreeNode<T>> listItems = mFlattenedNodes;
            final TreeNode<T> treeNode = listItems.get( position );

            // Clicks on leaf rows do nothing.
            if ( !treeNode.isLeaf() )
            {
                if ( treeNode.isMarked )
                {
                    // Collects every currently visible descendant, not only the direct children,
                    // so the whole open subtree animates out.
                    final List<TreeNode<T>> allOpenedItems = treeNode.getFlattenedListMarked();
                    animateRowsOut( position, allOpenedItems, new AnimationAdapter.AnimationAdapterListener()
                    {
                        @Override
                        public void didCompleteAnimation( )
                        {
                            // The marks change only in the completion callback, so the rows stay
                            // in the list until the animation finishes.
                            treeNode.isMarked = false;
                            treeNode.unmarkDescendants();

                            notifyDataSetChanged();
                        }
                    } );
                }
                else
                {

                    // Only direct children appear on expand; deeper descendants were unmarked at
                    // the last collapse, so they start closed.
                    animateRowsIn( position, treeNode.getChildren(), new AnimationAdapter.AnimationAdapterListener()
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

    public TreeNodeAdapter( Context context, ListView listView )
    {
        super( context, listView );

        listView.setOnItemClickListener( listClickListener );
    }

    public void setRootNode( TreeNode<T> rootNode )
    {
        mRootNode = rootNode;
        this.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged( )
    {
        // setRootNode must run before any refresh, since mRootNode is used without a null check;
        // getCount and getView also rely on this list having been built.
        mFlattenedNodes = mRootNode.getFlattenedListMarked();
        super.notifyDataSetChanged();
    }

    public TreeNode<T> getRootNode( )
    {
        return mRootNode;
    }

    @Override
    public int getCount( )
    {
        final List<TreeNode<T>> openList = mFlattenedNodes;
        return openList.size();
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

}

/*
 * Generic ordered tree in which each node holds a payload, a parent link and a list of children,
 * plus a public isMarked flag that the list adapters treat as expanded. Children get their parent
 * link only through the add methods, and getDepth, getParentAtDepth and isRoot climb that link.
 * The flattening methods turn the tree into visible row order by descending only through marked
 * nodes, and unmarkDescendants collapses a subtree. clone copies the structure and the marks
 * deeply while sharing payload objects.
 */
package com.alnonor.mobile.screens.expandablelistview;

import java.util.ArrayList;
import java.util.List;

/**
 * Data structure for storing tree node
 */
public class TreeNode<T> implements Cloneable
{
    /**
     * Set only by addChildNodeAtIndex; null means a root, which includes a freshly cloned node.
     */
    private TreeNode<T>       mParent;
    private T                 object;
    private final ArrayList<TreeNode<T>> mChildren = new ArrayList<TreeNode<T>>();
    /**
     * Marked means open: the flattening and the prefix traversal descend only through marked
     * nodes.
     */
    public boolean                       isMarked;

    //Constructors
    public TreeNode( )
    {}

    public TreeNode( T object )
    {
        this.object = object;
    }

    //Object management
    public void setObject( T object )
    {
        this.object = object;
    }

    public T getObject( )
    {
        return object;
    }

    //Tree traversal
    public int getDepth( )
    {
        // Counts parent links up to the root: a root gives 0, and a child of a root's child gives
        // 2.
        int depth = 0;
        TreeNode<T> node = getParent();

        while ( node != null )
        {
            depth++;
            node = node.getParent();
        }

        return depth;
    }

    public TreeNode<T> getParent( )
    {
        return mParent;
    }

    /**
     * Returns this node when depth equals its own and null when depth is deeper; otherwise it
     * climbs. Example: at depth 3 asking for 1, result starts at the parent (depth 2), the loop
     * climbs once with a=2 and stops at depth 1. depth must be 0 or more, because the root's
     * parent is null.
     */
    public TreeNode<T> getParentAtDepth( int depth )
    {
        TreeNode<T> result = this;
        final int currDepth = getDepth();

        if ( currDepth != depth )
        {
            if ( depth > currDepth )
            {
                result = null;
            }
            else
            {
                result = getParent();

                for ( int a = currDepth - 1; a > depth; a-- )
                    result = result.getParent();
            }
        }

        return result;
    }

    public boolean isRoot( )
    {
        return mParent == null;
    }

    public List<TreeNode<T>> getChildren( )
    {
        // Returns the live list, so changes made through it skip the parent link that the add
        // methods set.
        return mChildren;
    }

    public boolean hasChildren( )
    {
        return !mChildren.isEmpty();
    }

    public TreeNode<T> getChildAt( int index )
    {
        // An index at or past the end gives null; a negative index still throws from the list.
        return mChildren.size() > index ? mChildren.get( index ) : null;
    }

    public T getChildObjectAt( int index )
    {
        // index must be in range, because a null from getChildAt is dereferenced here.
        final TreeNode<T> child = getChildAt( index );
        return child.getObject();
    }

    public int getChildCount( )
    {
        return mChildren.size();
    }

    public int getNodeIndex( TreeNode<T> child )
    {
        return mChildren.indexOf( child );
    }

    public boolean isLeaf( )
    {
        return mChildren.isEmpty();
    }

    //Child management
    public void addChildNode( TreeNode<T> child )
    {
        this.addChildNodeAtIndex( child, mChildren.size() );
    }

    public void addChildObject( T object )
    {
        final TreeNode<T> child = new TreeNode<T>( object );
        this.addChildNode( child );
    }

    public void addChildNodeAtIndex( TreeNode<T> child, int index )
    {
        // The child is not taken out of a previous parent's list, so it stays listed there unless
        // removed separately.
        child.mParent = this;
        mChildren.add( index, child );
    }

    public void addChildren( final T[] children )
    {
        for ( T child : children )
            this.addChildObject( child );
    }

    public void addChildren( List<TreeNode<T>> children )
    {
        for ( TreeNode<T> child : children )
            this.addChildNode( child );
    }

    public void addChildren( TreeNode<T>[] children )
    {
        for ( TreeNode<T> child : children )
            this.addChildNode( child );
    }

    public void setChildren( List<TreeNode<T>> children )
    {
        // Old children keep their parent link to this node after the clear.
        mChildren.clear();
        this.addChildren( children );
    }

    public void setChildren( TreeNode<T>[] children )
    {
        mChildren.clear();
        this.addChildren( children );
    }

    public List<TreeNode<?>> markedNodesPrefixTraversal( )
    {
        return markedNodesPrefixTraversal( this );
    }

    private static List<TreeNode<?>> markedNodesPrefixTraversal( TreeNode<?> node )
    {
        // Pre-order, but an unmarked node drops out with its whole subtree. Example: a marked root
        // with marked child A and unmarked child B that has a marked child gives root, A.
        List<TreeNode<?>> markedNodes = new ArrayList<TreeNode<?>>();

        if ( node.isMarked )
        {
            markedNodes.add( node );

            for ( TreeNode<?> childNode : node.mChildren )
            {
                List<TreeNode<?>> childMarkedNodes = markedNodesPrefixTraversal( childNode );
                markedNodes.addAll( childMarkedNodes );
            }
        }

        return markedNodes;
    }

    /**
     * Returns the visible descendants of this node if it is marked (open)
     *
     */
    public ArrayList<TreeNode<T>> getFlattenedListMarked( )
    {
        final ArrayList<TreeNode<T>> flattenedList = new ArrayList<TreeNode<T>>();

        if ( this.isMarked )
        {
            // The result excludes this node itself. Example: a marked root with marked A (children
            // A1, A2) and unmarked B (child B1) gives A, A1, A2, B.
            ArrayList<TreeNode<T>> childFlattenedList = getFlattenedListMarked( this );

            flattenedList.addAll( childFlattenedList );
        }

        return flattenedList;
    }

    /**
     * Returns the node's children, expanding marked (open) children recursively
     *
     */
    public ArrayList<TreeNode<T>> getFlattenedListMarked( TreeNode<T> startNode )
    {
        // Neither this node's mark nor startNode's own mark is checked; only the children's marks
        // decide what expands.
        final ArrayList<TreeNode<T>> flattenedList = new ArrayList<TreeNode<T>>();

        for ( TreeNode<T> child : startNode.getChildren() )
        {
            // Every child is listed, and a marked child is followed directly by its own visible
            // descendants, which keeps each parent before its children in row order.
            if ( child.isMarked )
            {
                flattenedList.add( child );

                ArrayList<TreeNode<T>> childFlattenedList = getFlattenedListMarked( child );

                flattenedList.addAll( childFlattenedList );
            }
            else
            {
                flattenedList.add( child );
            }
        }

        return flattenedList;
    }

    public void unmarkDescendants( )
    {
        // Leaves this node's own flag unchanged, so callers clear it separately.
        for ( TreeNode<T> node : mChildren )
        {
            node.isMarked = false;
            node.unmarkDescendants();
        }
    }

    @Override
    public TreeNode<T> clone( )
    {
        // The copy has no parent and shares the payload reference; children are cloned recursively
        // and attached, so their parent links point into the copy.
        final TreeNode<T> newNode = new TreeNode<T>( getObject() );
        newNode.isMarked = isMarked;

        for ( TreeNode<T> child : getChildren() )
            newNode.addChildNode( child.clone() );

        return newNode;
    }
}

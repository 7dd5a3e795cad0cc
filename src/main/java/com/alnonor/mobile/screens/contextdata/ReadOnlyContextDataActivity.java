/*
 * Makes the inherited context-data activity host the read-only fragment by overriding getFragment.
 */
package com.alnonor.mobile.screens.contextdata;

public class ReadOnlyContextDataActivity extends ContextDataActivity {

    @Override
    protected ContextDataFragment getFragment(){
        return new ReadOnlyContextDataFragment();
    }
}

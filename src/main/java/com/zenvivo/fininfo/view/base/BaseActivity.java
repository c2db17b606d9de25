package com.zenvivo.fininfo.view.base;

/**
 * Base of the notebook screens; activity, startTime and the helpers come from
 * BaseAppCompatActivity.
 */
public class BaseActivity extends BaseAppCompatActivity {
}

package com.normezo.tripto.activity.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.normezo.tripto.R;
import com.normezo.tripto.activity.Main;
import com.normezo.tripto.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest
{
    @Test
    public void launcherLeadsThroughMainToTheSplash()
    {
        final Host host = new Host();
        host.launch(null);

        assertEquals(LauncherActivity.class, host.stack.get(0).activity().getClass());
        assertEquals(Main.class, host.stack.get(1).activity().getClass());
        final FileBuilderChannelActivity splash = (FileBuilderChannelActivity)host.stack.get(2).activity();
        final TextView status = (TextView)splash.findViewById(R.id.textSplash);
        assertTrue(status.isShown());
        assertTrue(status.getText().length() > 0);
    }
}

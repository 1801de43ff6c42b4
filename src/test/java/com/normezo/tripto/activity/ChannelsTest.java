package com.normezo.tripto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.normezo.tripto.R;
import com.normezo.tripto.activity.builder.LauncherActivity;
import com.normezo.tripto.host.HostTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import server.ContentServer;

/** J1 the start, J2 a channel's details, J19 leaving and starting again. */
public class ChannelsTest extends HostTest
{
    private static String text(final int id)
    {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void startListsTheServersChannels()
    {
        host.launch(null);

        assertEquals(Channels.class, host.top().getClass());
        assertEquals(2, ((ListView)host.top().findViewById(R.id.ListView01)).getCount());
        final String screen = host.describe();
        assertTrue(screen, screen.contains("Cagliari  #textTitle\n  | Sud Sardegna  #textSite"));
        assertTrue(screen, screen.contains("4  #POIs") && screen.contains("1  #trips"));
        assertTrue(screen, screen.contains("Nuoro  #textTitle"));
    }

    @Test
    public void aChannelShowsItsDetailsAndBackReturnsToTheList()
    {
        host.launch(null);
        host.tap("Nuoro");

        String screen = host.describe();
        assertTrue(screen, screen.contains("Nuoro  #textTitle\n  Barbagia  #textSite"));
        assertTrue(screen, screen.contains("0%  #channelProgress"));
        assertTrue(screen, screen.contains("#download_button"));
        assertFalse(screen, screen.contains("#trips"));

        host.back();
        assertEquals(2, ((ListView)host.top().findViewById(R.id.ListView01)).getCount());
    }

    @Test
    public void anUnknownChannelGivesTheWrongChannelToast()
    {
        host.launch(null);
        host.send(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("start_channel", true).putExtra("channel_nid", 99));

        assertEquals(text(R.string.wrong_channel), host.toasts.get(0));
        assertEquals(2, ((ListView)host.top().findViewById(R.id.ListView01)).getCount());
    }

    @Test
    public void aListOfOneChannelOpensInItsDetails() throws Exception
    {
        server.stop();
        final File data = Files.createTempDirectory("data").toFile();
        copy(new File("stubs/server/data/it/channel_2"), new File(data, "it/channel_2"));
        System.setProperty("content.server.data", data.getPath());
        server = ContentServer.start(ContentServer.PORT);
        System.clearProperty("content.server.data");

        host.launch(null);

        assertTrue(host.describe().contains("Nuoro  #textTitle\n  Barbagia  #textSite"));
    }

    @Test
    public void backOnTheListLeavesTheApp()
    {
        host.launch(null);
        host.back();

        assertNull(host.top());
    }

    @Test
    public void anUnchangedListIsNotFetchedAgainAndAChangedOneIs() throws Exception
    {
        server.stop();
        final File data = Files.createTempDirectory("data").toFile();
        copy(new File("stubs/server/data"), data);
        System.setProperty("content.server.data", data.getPath());
        server = ContentServer.start(ContentServer.PORT);
        System.clearProperty("content.server.data");
        host.launch(null);
        host.back();
        final File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), text(R.string.json_file_channels));
        saved.setLastModified(1000);

        host.launch(null);
        assertEquals(1000, saved.lastModified());
        host.back();

        final File channel = new File(data, "en/channel_2/channel.json");
        Files.writeString(channel.toPath(), Files.readString(channel.toPath()).replace("Nuoro", "Nuoro e Barbagia"));
        host.launch(null);
        final String screen = host.describe();
        assertTrue(screen, screen.contains("Nuoro e Barbagia  #textTitle"));
    }

    @Test
    public void offlineWithNoSavedListShowsTheConnectionAlert()
    {
        final ConnectivityManager cm = (ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        host.launch(null);

        final String screen = host.describe();
        assertTrue(screen, screen.contains(text(R.string.check_connection_channel_init)));
    }

    @Test
    public void anEmptyChannelListShowsTheNoChannelsAlert() throws Exception
    {
        server.stop();
        System.setProperty("content.server.data", Files.createTempDirectory("empty").toString());
        server = ContentServer.start(ContentServer.PORT);
        System.clearProperty("content.server.data");
        host.launch(null);

        assertTrue(host.describe().contains(text(R.string.error_no_channels)));
    }

    static void copy(final File from, final File to) throws Exception
    {
        if (from.isDirectory())
        {
            to.mkdirs();
            for (final File f : from.listFiles())
            {
                copy(f, new File(to, f.getName()));
            }
        }
        else
        {
            Files.copy(from.toPath(), to.toPath());
        }
    }
}

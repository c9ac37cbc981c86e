/*
 * Stand-in for the device's media decoder, as a Robolectric shadow of MediaPlayer named in
 * robolectric.properties: any data source plays as a clip of one fixed length.
 */
package snippetrunner;

import android.media.MediaPlayer;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(value = MediaPlayer.class, isInAndroidSdk = false)
public class ClipMediaPlayer extends ShadowMediaPlayer {
  private static final int CLIP_LENGTH_MS = 1000;

  @Override
  public void doSetDataSource(DataSource dataSource) {
    if (getMediaInfo(dataSource) == null) {
      addMediaInfo(dataSource, new MediaInfo(CLIP_LENGTH_MS, 0));
    }
    super.doSetDataSource(dataSource);
  }
}

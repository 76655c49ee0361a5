// Stand-in for the device's media player under Robolectric, which refuses a sound it has no media
// info for: each sound that the app opens gets media info whose duration is read from the sound
// file itself (its header, through javax.sound.sampled); a file that can't be read is an error,
// as on a device.
package ru.dalnoto.clocks.host;

import java.io.BufferedInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

public class SoundFiles {
	private static int opened;

	public static void install() {
		DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
			public String toString(FileDescriptor fd, long offset) {
				String name = "sound " + (++opened);
				DataSource source = DataSource.toDataSource(name);
				try {
					FileInputStream in = new FileInputStream(fd);
					in.getChannel().position(offset);
					AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(in));
					AudioFormat format = audio.getFormat();
					int duration = (int)(audio.getFrameLength() * 1000 / format.getFrameRate());
					ShadowMediaPlayer.addMediaInfo(source, new MediaInfo(duration, 0));
				} catch (Exception e) {
					ShadowMediaPlayer.addException(source, new IOException("cannot read the sound: " + e));
				}
				return name;
			}
		});
	}
}

/*
 * Checks AndroidUtility's asset helpers on a UnityPlayerActivity that Robolectric creates and
 * resumes anew for each test instance. The first test copies packaged assets to files under the
 * app's files directory and reads the progress afterwards. The second asks which asset paths the
 * existence checks accept. The expected file contents fix what the test assets hold, so those
 * assets and these strings must change together.
 */
package lorlabex.com.androidutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilityTest {
    private final Activity activity = Robolectric.setupActivity(UnityPlayerActivity.class);

    @Test
    public void copiesAnAssetOrItsFirstPartAndEndsAtFullProgress() throws Exception {
        File dir = activity.getFilesDir();
        File whole = new File(dir, "out/base.dat");
        assertTrue(AndroidUtility.UnzipAssets(activity, "bundle/base.dat", whole.getPath(), 4096));
        assertEquals("king of avalon base bundle\n", new String(Files.readAllBytes(whole.toPath())));
        // Progress must read exactly 1.0, with zero tolerance, once the copy above has returned.
        assertEquals(1.0f, AndroidUtility.GetUnZipProgress_01(activity), 0f);

        File part = new File(dir, "out/split.dat");
        assertTrue(AndroidUtility.UnzipAssets(activity, "bundle/split.dat", part.getPath(), 0));
        assertEquals("king of avalon split bundle part 0\n", new String(Files.readAllBytes(part.toPath())));

        File missing = new File(dir, "out/missing.dat");
        assertFalse(AndroidUtility.UnzipAssets(activity, "bundle/missing.dat", missing.getPath(), 0));
        // A failed copy must leave no output file behind.
        assertFalse(missing.exists());
    }

    @Test
    public void answersWhetherAnAssetExists() {
        assertTrue(AndroidUtility.IsAssetExistInApk(activity, "bundle/base.dat", false));
        // split.dat is not found as a plain asset, yet the zip check below finds it, so the two
        // checks look in different places.
        assertFalse(AndroidUtility.IsAssetExistInApk(activity, "bundle/split.dat", false));
        assertTrue(AndroidUtility.IsZipAssetExistInApk(activity, "bundle/split.dat"));
        assertFalse(AndroidUtility.IsZipAssetExistInApk(activity, "bundle/none.dat"));
        assertFalse(AndroidUtility.ScreenCutoutExist(activity));
    }
}

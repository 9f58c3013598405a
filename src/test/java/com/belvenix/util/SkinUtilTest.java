/*
 * Checks theme validation and listing by kind, the theme_variables fallback for skin settings, and
 * theme compilation directly against SkinUtil, each test on a fresh copy of the shipped folders.
 * copyTheme clones Example under a new name, so a test can alter one theme's files without
 * touching Example.
 */
package com.belvenix.util;

import static org.junit.jupiter.api.Assertions.*;

import com.belvenix.io.ISCFile;
import com.belvenix.util.SkinUtil.SkinType;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// The rules the jobs rest on, on a copy of the shipped Example theme under target/test.
public class SkinUtilTest {

  // Copies the shipped skins, skin tools and DataSource records to the folders of the test server.properties.
  public static void copyExample() throws Exception {
    // Deleting first leaves no files from an earlier test or run.
    FileUtils.deleteDirectory(new File("target/test"));
    for (String dir : new String[] {"isomorphic", "tools", "dataSources"}) {
      FileUtils.copyDirectory(new File(dir), new File("target/test/" + dir));
    }
  }

  // A copy of Example under another name.
  static String copyTheme(String name) throws Exception {
    FileUtils.copyDirectory(new File(SkinUtil.skinDir("Example")), new File(SkinUtil.skinDir(name)));
    return name;
  }

  @BeforeEach
  void setUp() throws Exception {
    copyExample();
  }

  @Test
  void themeKindsAndValidity() throws Exception {
    // null and a name with a slash throw, while .. just returns false.
    assertThrows(Exception.class, () -> SkinUtil.assertValidTheme(null));
    assertThrows(Exception.class, () -> SkinUtil.assertValidTheme("a/b"));
    assertFalse(SkinUtil.assertValidTheme(".."));
    // Makes a temp-named theme folder to show that listings leave it out.
    new File(SkinUtil.skinDir(IOUtil.threadSafeTmpFileName("Example"))).mkdirs();

    ISCFile.newInstance(SkinUtil.userSettings(copyTheme("Mine"))).write("$button_color: red;");
    // NoCss lacks its skin styles CSS, so it isn't counted as on the filesystem.
    new File(SkinUtil.skinStylesCSS(copyTheme("NoCss"))).delete();

    assertTrue(SkinUtil.assertValidTheme("Example", SkinType.BASE));
    assertFalse(SkinUtil.assertValidTheme("Example", SkinType.USER_ON_FILESYSTEM));
    assertFalse(SkinUtil.assertValidTheme("Mine", SkinType.BASE));
    assertTrue(SkinUtil.assertValidTheme("Mine", SkinType.USER));
    assertFalse(SkinUtil.assertValidTheme("NoCss", SkinType.ON_FILESYSTEM));
    // A USER theme doesn't need to exist on disk yet.
    assertTrue(SkinUtil.assertValidTheme("NotOnDisk", SkinType.USER));

    assertEquals(List.of("Example"), SkinUtil.getThemes(SkinType.BASE));
    assertEquals(List.of("Mine"), SkinUtil.getThemes(SkinType.USER_ON_FILESYSTEM));
    List onFilesystem = SkinUtil.getThemes(SkinType.ON_FILESYSTEM);
    assertTrue(onFilesystem.containsAll(List.of("Example", "Mine")) && !onFilesystem.contains("NoCss"));
    // The three are Example, Mine and NoCss.
    assertEquals(3, SkinUtil.getThemes(SkinType.ALL).size()); // the temp folder is left out
  }

  @Test
  void skinSettingsFallBackToTheBaseFileBlock() throws Exception {
    String theme = copyTheme("Fallback");
    // With the settings file gone, the settings come from the block between the theme_variables
    // markers in the base file, markers included.
    new File(SkinUtil.skinSettings(theme)).delete();
    ISCFile base = ISCFile.newInstance(SkinUtil.baseFlat(theme));
    base.write("a {}\n//>theme_variables\n$x: 1;\n//<theme_variables\nb {}");
    assertEquals("//>theme_variables\n$x: 1;\n//<theme_variables", SkinUtil.getSkinSettings(theme));
    // Without the closing marker there is no block, so the result is null.
    base.write("//>theme_variables\n$x: 1;\n");
    assertNull(SkinUtil.getSkinSettings(theme));
  }

  @Test
  void compileThemeRunsCompass() throws Exception {
    assertTrue(SkinUtil.compileTheme("Example").contains("color: #336699;"));
    String theme = copyTheme("Broken");
    // An undefined variable in the styles makes compileTheme throw with the compiler's message.
    ISCFile.newInstance(SkinUtil.skinStylesSCSSFile(theme)).write(".a { color: $undefined; }");
    Exception e = assertThrows(Exception.class, () -> SkinUtil.compileTheme(theme));
    assertTrue(e.getMessage().contains("Undefined variable"), e.getMessage());
  }
}

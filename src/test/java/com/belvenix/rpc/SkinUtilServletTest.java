/*
 * Drives the SkinUtil jobs through SkinUtilServlet over real HTTP, against a fresh copy of the
 * skins under target/test and one server on a free port shared by all tests. The call helper posts
 * a JS-literal body and parses the JSON reply, failing with the server's message when the status
 * isn't 200. post returns the raw response where errors or zips are checked. Tests that alter
 * Example copy it back afterwards, since the copy is made only once for the class.
 */
package com.belvenix.rpc;

import static org.junit.jupiter.api.Assertions.*;

import com.belvenix.io.ISCFile;
import com.belvenix.js.JSTranslater;
import com.belvenix.util.SkinUtilTest;

import java.io.ByteArrayInputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// One test a job, each over HTTP against the server as main starts it.
public class SkinUtilServletTest {
  static Server server;
  static URI uri;
  /**
   * The cookie manager keeps the session cookie, so a GET sees what an earlier POST stored in the
   * session.
   */
  static HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

  @BeforeAll
  static void start() throws Exception {
    SkinUtilTest.copyExample();
    // Port 0 lets Jetty bind any free port, which is then read back from its first connector.
    server = SkinUtilServlet.start(0);
    uri = URI.create("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/skinUtil");
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
  }

  static HttpResponse<byte[]> post(String body) throws Exception {
    return client.send(HttpRequest.newBuilder(uri).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
        HttpResponse.BodyHandlers.ofByteArray());
  }

  // Calls a method and answers its parsed JSON result.
  static Object call(String body) throws Exception {
    HttpResponse<byte[]> response = post(body);
    String text = new String(response.body(), StandardCharsets.UTF_8);
    // The response text is the failure message, so the server's error shows up.
    assertEquals(200, response.statusCode(), text);
    return JSTranslater.instance().fromJS(text);
  }

  static String read(String path) throws Exception {
    return Files.readString(Path.of("target/test/" + path));
  }

  @Test
  void listsThemesByKind() throws Exception {
    assertEquals(List.of("Example"), call("{method: 'getThemes', arguments: ['BASE']}"));
  }

  @Test
  void savesAndReadsThemeFiles() throws Exception {
    // Each save method is followed by its matching read, which must return exactly what was saved.
    String[][] pairs = {{"saveSkinSettings", "getSkinSettings"}, {"saveSkinSettingsCustom", "getSkinSettingsCustom"},
        {"saveSkinCssProperties", "getSkinCssProperties"}, {"saveUserSettings", "getUserSettings"},
        {"updateSkinConfigFile", "getSkinConfig"}};
    ISCFile.newInstance("target/test/isomorphic/skins/Example/template/sass/_userSettings.scss").write("$a: 1;"); // user settings are a user theme's
    for (String[] pair : pairs) {
      // The content is an SCSS comment naming the save method, so each pair's read-back differs
      // from the others.
      call("{method: '" + pair[0] + "', arguments: ['Example', '/* " + pair[0] + " */']}");
      assertEquals("/* " + pair[0] + " */", call("{method: '" + pair[1] + "', arguments: ['Example']}"));
    }
    assertTrue(((String) call("{method: 'getSkinStylesCSS', arguments: ['Example']}")).contains(".exampleButton"));
    // A name containing ../ fails with a 500 whose body is just the exception message.
    HttpResponse<byte[]> response = post("{method: 'getSkinSettings', arguments: ['../Example']}");
    assertEquals(500, response.statusCode());
    assertEquals("Invalid theme name: ../Example", new String(response.body(), StandardCharsets.UTF_8));
    // Saving to a theme that doesn't exist fails and must not create its folder.
    response = post("{method: 'saveSkinSettings', arguments: ['Missing', '$a: 1;']}");
    assertEquals("Invalid theme name: Missing", new String(response.body(), StandardCharsets.UTF_8));
    assertFalse(Files.exists(Path.of("target/test/isomorphic/skins/Missing")));
    SkinUtilTest.copyExample(); // Example again as shipped, for the other tests
  }

  @Test
  void compilesATheme() throws Exception {
    assertTrue(((String) call("{method: 'compileTheme', arguments: ['Example']}")).contains("color: #336699;"));
  }

  @Test
  void compilesADerivedSkin() throws Exception {
    // Four arguments pick the derived-skin form: the new name, the base theme, the settings and a
    // JS-literal user config. Its [FONTS] marker must come out as ../../system/helpers/fonts/.
    String css = (String) call("{method: 'compileTheme', arguments: ['MySkin', 'Example', '$button_color: #123456;',"
        + " \"{fontCss: '@font-face { src: url([FONTS]r.woff); }', fontList: ['Roboto']}\"]}");
    assertTrue(css.contains("color: #123456;") && css.contains("url(../../system/helpers/fonts/r.woff)"), css);
  }

  @Test
  void livePreviewIsServedFromTheSession() throws Exception {
    // updatePreview takes its input as values, through a DSRequest, not as arguments.
    call("{method: 'updatePreview', values: {theme: 'MySkin', baseTheme: 'Example',"
        + " content: '$button_color: #aa0000;', livePreview: true}}");
    // The same client sends the session cookie, so this GET finds the CSS stored by the call
    // above.
    HttpResponse<String> css = client.send(HttpRequest.newBuilder(URI.create(uri + "?theme=MySkin")).build(),
        HttpResponse.BodyHandlers.ofString());
    assertEquals(200, css.statusCode());
    assertTrue(css.body().contains("--isc-button_color: #aa0000;"), css.body());
    // Only the previewed theme is stored, so another name gets 404.
    assertEquals(404, client.send(HttpRequest.newBuilder(URI.create(uri + "?theme=Other")).build(),
        HttpResponse.BodyHandlers.ofString()).statusCode());
  }

  /**
   * Posts an export and unpacks the zip reply into a map from entry name to text.
   */
  static Map<String, String> export(boolean asBaseSkin) throws Exception {
    HttpResponse<byte[]> response = post("{method: 'export', values: {baseSkin: 'Example', name: 'MySkin',"
        + " exportName: 'MyExport', content: '$button_color: #aa0000;', thumbnail: 'data:image/png;base64,aGVsbG8=',"
        + " skinStylesContent: '.a {}', asBaseSkin: " + asBaseSkin + ", userConfig: {fontList: ['Roboto'], fontCss: ''}}}");
    // The servlet otherwise replies with JSON, so this content type shows that export writes the
    // response itself.
    assertEquals("application/zip", response.headers().firstValue("content-type").get());
    Map<String, String> entries = new HashMap<>();
    ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.body()));
    // readAllBytes after getNextEntry reads just the current entry.
    for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
      entries.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
    }
    return entries;
  }

  @Test
  void exportsASkinAsAZip() throws Exception {
    // Overwrites the thumbnail on disk, so the check below shows the zip's thumbnail comes from
    // the posted data URI.
    ISCFile.newInstance("target/test/isomorphic/skins/Example/images/thumbnail.png").write("old");
    Map<String, String> zip = export(false);
    Map config = (Map) JSTranslater.instance().fromJS(zip.get("MyExport/template/sass/config.json"));
    assertEquals("MyExport", config.get("name"));
    // The variable name loses its $ and the value loses its semicolon.
    assertEquals(Map.of("button_color", "#aa0000"), config.get("settings"));
    assertTrue(zip.get("MyExport/load_skin.js").contains("fonts: ['Roboto']"));
    // This is not the posted skinStylesContent '.a {}'.
    assertEquals(".mySkinNote { margin: 2px; }", zip.get("MyExport/template/sass/_userStyles.scss"));
    assertEquals("hello", zip.get("MyExport/images/thumbnail.png"));

    config = (Map) JSTranslater.instance().fromJS(export(true).get("MyExport/template/sass/config.json"));
    // As a base skin, the settings also hold font_family, which the posted content doesn't set.
    assertEquals(Map.of("button_color", "#aa0000", "font_family", "sans-serif"), config.get("settings"));

    // A dev base theme's _Theme<base>_custom.scss goes into the exported _base.scss.
    Path example = Path.of("target/test/isomorphic/skins/Example");
    // The theme files are written after the move, so they land in the renamed folder.
    Files.move(example.resolve("template"), example.resolve("_internalSource"));
    Files.writeString(example.resolve("_internalSource/sass/_ThemeExample.scss"), "$theme: 1;");
    Files.writeString(example.resolve("_internalSource/sass/_ThemeExample_custom.scss"), ".custom {}");
    // The custom file's text ends _base.scss, after a blank line.
    assertTrue(export(false).get("MyExport/template/sass/_base.scss").endsWith("\n\n.custom {}"));
    SkinUtilTest.copyExample(); // Example again as shipped, for the other tests
  }

  @Test
  void writesMetadataAndRegisteredFonts() throws Exception {
    // Each metadata value is written as compact JSON to its own file, as checked below.
    call("{method: 'updateVariableMetadata', values: {metadata: {button_color: {type: 'color'}}}}");
    call("{method: 'updateVariableGroupMetadata', values: {metadata: [{name: 'Buttons'}]}}");
    call("{method: 'updateRegisteredFonts', values: {metadata: {Roboto: 'Roboto.woff'}}}");
    assertEquals("{\"button_color\":{\"type\":\"color\"}}", read("tools/skinTools/data/variableMetadata.json"));
    assertEquals("[{\"name\":\"Buttons\"}]", read("tools/skinTools/data/groupMetadata.json"));
    assertEquals("{\"Roboto\":\"Roboto.woff\"}", read("isomorphic/system/helpers/fonts/registeredFonts.json"));
  }

  @Test
  void savesSeriesAndDynamicBaseFiles() throws Exception {
    call("{method: 'saveSeriesBaseFile', arguments: ['Flat', '$base: 1;']}");
    call("{method: 'saveSeriesDynamicBaseFile', arguments: ['Flat', '$dynamic: 1;']}");
    assertEquals("$base: 1;", call("{method: 'getSeriesBaseFile', arguments: ['Flat']}"));
    assertEquals("$dynamic: 1;", call("{method: 'getSeriesDynamicBaseFile', arguments: ['Flat']}"));
    // saveSkinDynamicBaseFile takes values, while its read takes the theme and the series as two
    // arguments.
    call("{method: 'saveSkinDynamicBaseFile', values: {theme: 'Example', series: 'Flat', content: '$theme: 1;'}}");
    assertEquals("$theme: 1;", call("{method: 'getSkinDynamicBaseFile', arguments: ['Example', 'Flat']}"));
  }

  @Test
  void readsAndWritesSkinFontLists() throws Exception {
    // The argument is a JS-literal string; its fontList comes back as a list.
    assertEquals(List.of("A", "B"), call("{method: 'getUserSkinFontList', arguments: [\"{fontList: ['A', 'B']}\"]}"));
    // The given font list replaces the empty fonts array in the line.
    assertEquals("fonts: ['A', 'B'] };",
        call("{method: 'updateSkinFontList', arguments: ['fonts: [] };', ['A', 'B']]}"));
  }

  @Test
  void injectsCustomJSAndCSS() throws Exception {
    // The \\n escapes become newlines once the body is parsed. The custom JS block ends up between
    // var a; and var b;, ahead of the // if CSS is loaded line.
    String js = (String) call("{method: 'injectCustomLoadSkinContent',"
        + " arguments: ['var a;\\nvar b;\\n// if CSS is loaded', \"{customJS: 'go();'}\"]}");
    assertEquals("var a;\n\n    // Custom Skin Editor JS\n\ngo();\n\n\nvar b;\n// if CSS is loaded", js);
    // The custom CSS is appended after a marker comment.
    String css = (String) call("{method: 'injectCustomCSSContent', arguments: ['a {}', \"{customCSS: 'b {}'}\"]}");
    assertEquals("a {}\n\n    /* Custom Skin Editor CSS */ \n\nb {}\n\n", css);
  }

  @Test
  void turnsSCSSVariablesIntoCSSVariables() throws Exception {
    assertEquals("a { color: var(--isc-c); }", call("{method: 'convertVariableNames', arguments: ['a { color: $c; }']}"));
    // The map's SCSS value $d replaces the CSS variable's value as var(--isc-d).
    assertEquals(":root { --isc-c: var(--isc-d); }",
        call("{method: 'updateCSSVariables', arguments: [{$c: '$d'}, ':root { --isc-c: red; }']}"));
  }
}

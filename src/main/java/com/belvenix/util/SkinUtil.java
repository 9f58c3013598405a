package com.belvenix.util;

import com.belvenix.base.Config;
import com.belvenix.datasource.DSRequest;
import com.belvenix.io.ISCFile;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManager;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.xml.bind.DatatypeConverter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.FileFileFilter;

public class SkinUtil {
  protected static Config config = Config.getGlobal();
  protected static Logger log = new Logger(SkinUtil.class.getName());
  protected static boolean inDevenv = config.getBoolean("devenv", false);
  protected static String compassCompileCommand = "compass compile ";

  protected static String tmpDir = config.getPath("tmpDir");
  protected static String skinsDir = config.getPath("skinsDir");
  protected static String skinToolsDir = config.getPath("toolsDir") + "/skinTools";
  protected static String fontsDir = config.getPath("isomorphicDir") + "/system/helpers/fonts";

  public enum SkinType {
    BASE,     // Return only true base themes.
    USER,     // Return only base themes that are NOT true base themes.
    ON_FILESYSTEM,
    USER_ON_FILESYSTEM,
    ALL
  }

  //=================
  // Filesystem paths.
  //=================

  // Dev themes keep their sources in an _internalSource folder.
  protected static boolean devTheme(String theme) {
    return new File(skinDir(theme) + "/_internalSource").exists();
  }

  protected static String skinTemplateDir(String theme) {
    return skinDir(theme) + (devTheme(theme) ? "/_internalSource" : "/template");
  }
  protected static String skinSettingsDir(String theme) {
    return skinTemplateDir(theme) + "/sass";
  }
  protected static String skinDir(String theme) {
    return skinsDir + "/" + theme;
  }

  protected static String skinSettings(String theme) {
    return skinSettingsDir(theme)+"/"+ (devTheme(theme) ? "_Theme" + theme : "_skinSettings") +".scss";
  }
  protected static String skinSettingsCustom(String theme) {
    return skinSettingsDir(theme)+"/"+ (devTheme(theme) ? "_Theme"+theme+"_custom" : "_skinStyles") +".scss";
  }
  protected static String skinSettingsShowcase(String theme) {
    if (devTheme(theme)) {
      return skinSettingsDir(theme)+"/_Theme"+theme+"_showcase.scss";
    }
    return "Not a Showcase theme.";
  }
  protected static String skinConfig(String theme) {
    return skinSettingsDir(theme)+"/config.json";
  }
  protected static String skinCssProperties(String theme) {
    return skinSettingsDir(theme)+"/_cssProperties.scss";
  }
  protected static String userSettings(String theme) {
    return skinSettingsDir(theme)+"/_userSettings.scss";
  }

  protected static String userFontCss(String theme) {
    return skinSettingsDir(theme)+"/_fonts.scss";
  }

  protected static String skinStylesSCSSFile(String theme) {
    return skinSettingsDir(theme)+"/skin_styles.scss";
  }
  protected static String skinStylesCSS(String theme) {
    return skinDir(theme)+"/skin_styles.css";
  }

  protected static String loadSkinFile(String theme) {
    return skinDir(theme) + "/load_skin.js";
  }

  protected static String variableMetadata() {
    return skinToolsDir + "/data/variableMetadata.json";
  }
  protected static String variableGroupMetadata() {
    return skinToolsDir + "/data/groupMetadata.json";
  }
  protected static String baseFlatWithCSSVariables() {
    return skinToolsDir + "/data/_baseFlat_cssProps.scss";
  }

  // The theme's base scss file (copied over for livePreview).
  protected static String baseFlat(String theme) {
    return skinSettingsDir(theme)+"/_base.scss";
  }

  //=================
  // Utils.
  //=================

  // Convenience method to extract the ds request theme value.
  protected static String getValidatedTheme(DSRequest req, String fieldName) throws Exception {
    return getValidatedTheme(req, fieldName, SkinType.ALL);
  }
  protected static String getValidatedTheme(DSRequest req, String fieldName, SkinType skinType) throws Exception {
    return getValidatedTheme((String) req.getValues().get(fieldName), skinType);
  }
  protected static String getValidatedTheme(String theme, SkinType skinType) throws Exception {
    if (assertValidTheme(theme, skinType)) return theme;
    throw new Exception("Invalid theme name: "+theme);
  }

  //=================
  // Public API.
  //=================

  protected static boolean assertValidTheme(String theme) throws Exception {
    return assertValidTheme(theme, SkinType.ALL);
  }

  // The theme names is used to construct filesystem paths - need to verify that the theme wont break out of the dir heirarchy,
  // and not allow processing of tmpfiles.
  // NOTE: Might the ISCFile encoding or path methods do some of this?
  protected static boolean assertValidTheme(String theme, SkinType skinType) throws Exception {
    if (null == theme) throw new Exception("Null theme");
    if (theme.contains("/") || theme.contains("\\")) throw new Exception("Invalid theme name: "+theme);
    if (theme.equals(".") || theme.equals("..")) return false;
    if (IOUtil.isTmpFileName(theme)) return false;
    if (skinType == SkinType.ALL) return true;
    if (skinType == SkinType.USER) return !assertValidTheme(theme, SkinType.BASE);
    try {

      // Does the config exist?
      if (!ISCFile.newInstance(skinConfig(theme)).exists()) {
        return false;
      }

      // Does the css file exist?
      if (!ISCFile.newInstance(skinStylesCSS(theme)).exists()) {
        return false;
      }
      if (skinType == SkinType.ON_FILESYSTEM) return true;


      //
      // Check the userSettings file.
      //   There need to be two very clear semantics for the validity / and invalidity of skin types.
      //     - user: A user can only import/export themes that are NOT base themes.
      //     - base: A base theme is only distinguished as (a) not being importable, and (b) user settings == "".
      ISCFile userSettingsFile = ISCFile.newInstance(userSettings(theme));
      if (!userSettingsFile.exists()) return false;
      if (skinType == SkinType.BASE) return userSettingsFile.length() == 0;
      if (skinType == SkinType.USER_ON_FILESYSTEM) return userSettingsFile.length() != 0;

      return false;
    } catch (Exception e) {
      log.error("Unable to determine validity of base theme '"+theme+"'.", e);
      return false;
    }
  }

  public static List getThemes(SkinType skinType) throws Exception {
    List themes = new ArrayList();
    for (File file : new File(skinsDir).listFiles()) {
      String theme = file.getName();
      if (assertValidTheme(theme, skinType)) {
        themes.add(theme);
      }
    }
    return themes;
  }

  public static String getSkinStylesCSS(String theme) throws Exception {
    getValidatedTheme(theme, SkinType.ON_FILESYSTEM);
    ISCFile f = ISCFile.newInstance(skinStylesCSS(theme));
    if (f.exists()) return f.getAsString();
    return null;
  }

  // Returns the theme's core skin settings file (either _Theme<Name>.scss or _skinSettings.scss).
  //   If that file doesn't exist on a non-dev theme, the block between the //>theme_variables and
  //   //<theme_variables markers of the theme's _base.scss is returned instead.
  public static String getSkinSettings(String theme) throws Exception {
    getValidatedTheme(theme, SkinType.ON_FILESYSTEM);
    ISCFile f = ISCFile.newInstance(skinSettings(theme));
    if (f.exists()) return f.getAsString();
    if (!devTheme(theme)) {
      String result = "";
      f = ISCFile.newInstance(baseFlat(theme));
      if (f.exists()) {
        result = f.getAsString();
        int tagStart = result.indexOf("//>theme_variables");
        if (tagStart < 0) return null;
        int tagEnd = result.indexOf("//<theme_variables");
        if (tagEnd < 0) return null;
        tagEnd = tagEnd + 18; // "//<theme_variables".length();
        result = result.substring(tagStart, tagEnd);
        return result;
  
      }
    }
    return null;
  }
  public static void saveSkinSettings(String theme, String settings) throws Exception {
    getValidatedTheme(theme, SkinType.ON_FILESYSTEM);
    ISCFile.newInstance(skinSettings(theme)).write(settings);
  }

  public static String getSkinSettingsCustom(String theme) throws Exception {
    getValidatedTheme(theme, SkinType.ON_FILESYSTEM);
    ISCFile f = ISCFile.newInstance(skinSettingsCustom(theme));
    if (f.exists()) return f.getAsString();
    return null;
  }
  public static void saveSkinSettingsCustom(String theme, String settings) throws Exception {
    getValidatedTheme(theme, SkinType.ON_FILESYSTEM);
    ISCFile.newInstance(skinSettingsCustom(theme)).write(settings);
  }
  public static String getSkinSettingsShowcase(String theme) throws Exception {
    getValidatedTheme(theme, SkinType.ON_FILESYSTEM);
    ISCFile f = ISCFile.newInstance(skinSettingsShowcase(theme));
    if (f.exists()) return f.getAsString();
    return null;
  }
  public static void saveSkinSettingsShowcase(String theme, String content) throws Exception {
    getValidatedTheme(theme, SkinType.ON_FILESYSTEM);
    if (!devTheme(theme)) throw new Exception("Not a Showcase theme: "+theme);
    ISCFile.newInstance(skinSettingsShowcase(theme)).write(content);
  }
  public static String getSkinConfig(String theme) throws Exception {
    getValidatedTheme(theme, SkinType.ON_FILESYSTEM);
    ISCFile f = ISCFile.newInstance(skinConfig(theme));
    if (f.exists()) return f.getAsString();
    return null;
  }

  public static void updateSkinConfigFile(String theme, String config) throws Exception {
    getValidatedTheme(theme, SkinType.ON_FILESYSTEM);
    ISCFile.newInstance(skinConfig(theme)).write(config);
  }

  public static String getSkinCssProperties(String theme) throws Exception {
    getValidatedTheme(theme, SkinType.ON_FILESYSTEM);
    ISCFile f = ISCFile.newInstance(skinCssProperties(theme));
    if (f.exists()) return f.getAsString();
    return null;
  }
  public static void saveSkinCssProperties(String theme, String cssProperties) throws Exception {
    getValidatedTheme(theme, SkinType.ON_FILESYSTEM);
    ISCFile.newInstance(skinCssProperties(theme)).write(cssProperties);

  }

  // Reads the theme's current user settings (_userSettings.scss).
  public static String getUserSettings(String theme) throws Exception {
    getValidatedTheme(theme, SkinType.ON_FILESYSTEM);
    ISCFile f = ISCFile.newInstance(userSettings(theme));
    if (f.exists()) return f.getAsString();
    return null;
  }
  public static void saveUserSettings(String theme, String userSettings) throws Exception {
    getValidatedTheme(theme, SkinType.USER_ON_FILESYSTEM);
    ISCFile.newInstance(userSettings(theme)).write(userSettings);
  }

  // Update the supported theme for live preview.
  public static String updatesForLivePreview(String theme) throws Exception {
    FileUtils.copyFile(new File(baseFlatWithCSSVariables()), new File(baseFlat(theme)), false);
    if (devTheme(theme)) {
      String path = skinStylesSCSSFile(theme);
      ISCFile f = ISCFile.newInstance(path);
      String content = null;
      if (f.exists()) content = f.getAsString();
      if (content != null) {
        // Update the path for the _basefile.
        content = content.replace("../../../_internalSource/FlatSeries/sass/_baseFlat.scss", "./_base.scss");
      }
      ISCFile.newInstance(path).write(content);
    }
    return null;
  }

  // This is a non-persisting interface mean to set up the fs to allow live preview changes.
  public void updatePreview(DSRequest req) throws Exception {
    Map values = req.getValues();

    // Validate themes.
    String theme = getValidatedTheme(req, "theme");
    String baseTheme = getValidatedTheme(req, "baseTheme");
    String content = (String) values.get("content");
    Boolean livePreview = (Boolean) values.get("livePreview");

    // Copy over base template dir contents to working dir.
    File src = new File(skinDir(baseTheme));
    String tmpTheme = IOUtil.threadSafeTmpFileName(baseTheme);
    File dst = null;
    try {
      dst = new File(skinDir(tmpTheme));
      if (dst.exists()) FileUtils.deleteDirectory(dst);
      FileUtils.copyDirectory(src, dst, false);

      // Set up the working dir (sass files) for live preview support.
      if (livePreview) updatesForLivePreview(tmpTheme);

      // Write out the changes (settings and custom css) to the working dir.
      ISCFile.newInstance(userSettings(tmpTheme)).write(content);

      // This will also substitute in the tmpTheme name for the actual theme name.
      String skinStylesCSS = compileTheme(tmpTheme);
      skinStylesCSS = skinStylesCSS.replaceAll(baseTheme, theme);

      // Store the data in the user session.
      HttpSession session = req.getHttpServletRequest().getSession(true);
      Map tmpSkinStyles = (Map)session.getAttribute("isc.skinEditor.tmpSkinStyles");
      if (tmpSkinStyles == null) {
        tmpSkinStyles = new HashMap();
        session.setAttribute("isc.skinEditor.tmpSkinStyles", tmpSkinStyles);
      }
      tmpSkinStyles.put(theme+"_base", baseTheme);
      tmpSkinStyles.put(theme+"_skinStylesCSS", skinStylesCSS);
    } finally {
      if (dst != null && dst.exists()) FileUtils.deleteDirectory(dst);
    }
  }


  //=================
  // Compilation.
  //    - Note the the template dir contents path does not ever matter (relatve to theme) - it cannot be changed.
  //=================

  public static String compileTheme(String theme) throws Exception {
    File tmpSkinFile = new File(skinStylesCSS(theme));
    boolean origWriteableSetting = true;
    if (tmpSkinFile.exists()) {
      origWriteableSetting = tmpSkinFile.canWrite();
      tmpSkinFile.setWritable(true);
    }
    ISCSystem result = ISCSystem.execute(compassCompileCommand + "'"+skinTemplateDir(theme)+"'");
    result.waitFor();
    int exitValue = result.exitValue();

    if (exitValue != 0)
      throw new Exception(result.getFormattedErrorString());
    
    tmpSkinFile.setWritable(origWriteableSetting);

    return ISCFile.newInstance(skinStylesCSS(theme)).getAsString();
  }

  public static String compileTheme(String theme, String baseTheme, String allSettings, String skinConfig) throws Exception {
    getValidatedTheme(theme, SkinType.ALL);
    getValidatedTheme(baseTheme, SkinType.BASE);

    // Copy over base template dir contents to working dir.
    File src = new File(skinDir(baseTheme));
    String tmpTheme = IOUtil.threadSafeTmpFileName(baseTheme);
    File dst = null;
    try {
      dst = new File(skinDir(tmpTheme));
      if (dst.exists()) FileUtils.deleteDirectory(dst);
      FileUtils.copyDirectory(src, dst, false);
  
      // Write out the changes to the working dir.
      // Note: allSettings contains the most recent values of skinSettings and skinSettingsCustom in an edit session.
      ISCFile.newInstance(userSettings(tmpTheme)).write(allSettings);

      // Update the fonts list.
      JSTranslater jst = JSTranslater.instance();
      Map skinConfigObj = (Map)jst.fromJS(skinConfig);

      // We have the fonts specified as scss variables.
      // Obtain the the SCSS directives from the  configuration then write them into the fonts.scss
      // file, no need on the SCSS side for custom fonts when loading via relative url paths.
      String fontCss = (String)skinConfigObj.get("fontCss");
      
      // Replace the backets here, we need the file system, relative to theme dir.
      // This is specailized substitution as we don't know the actual theme name.
      fontCss = fontCss.replaceAll("\\[FONTS\\]", "../../system/helpers/fonts/");
      ISCFile.newInstance(userFontCss(tmpTheme)).write(fontCss);

      // Update the load_skin.js file with the font definition we need.
      ISCFile loadSkin = ISCFile.newInstance(loadSkinFile(tmpTheme));
  
      if (!loadSkin.exists()) {
        log.warn("no load_skin.js");
      }
      else {
        List fonts = (List) skinConfigObj.get("fontList"); // from the incoming form data
        String fContent = updateSkinFontList(loadSkin.getAsString(), fonts);
  
        // This is for the next runtime-refresh as some custom fonts may have been removed.
        loadSkin.write(fContent);
      }
  
      // This will also substitute in the tmpTheme name for the actual theme name.  
      String skinStylesCSS = compileTheme(tmpTheme);
      skinStylesCSS = skinStylesCSS.replaceAll(baseTheme, theme);

      return skinStylesCSS;
    } finally {
      if (dst != null && dst.exists()) FileUtils.deleteDirectory(dst);
    }
  }

  //=================
  // Export.
  //=================

  // The assumption here is that files will always be ublished to the top level folder in the export archive.
  // The function pattern supports this, and is limiting since the path logic isn't located there - but
  // putting the path logic into each caller would be chatty, and shouldn't be required.
  private static ThreadLocal<Set<String>> processedZipEntries = ThreadLocal.withInitial(() -> new HashSet<String>());

  public static void addZipEntry(ZipOutputStream zos, String fileName, String content, String theme, String exportName) throws Exception {
    zos.putNextEntry(new ZipEntry(fileName));
    processedZipEntries.get().add(fileName);
    if (content == null) content = "";
    if (theme == null) theme = "";

    if (theme != "" && theme != exportName) {
      content = content.replaceAll("\\b"+theme+"\\b", exportName);
    }

    IOUtil.copyStreams(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), zos);
    zos.closeEntry();
  }

  public static void addZipEntry(ZipOutputStream zos, String fileName, String content) throws Exception {
    addZipEntry(zos, fileName, content, "", "");
  }

  public static void addImageZipEntry(ZipOutputStream zos, String fileName, byte[] content) throws Exception {
    zos.putNextEntry(new ZipEntry(fileName));
    IOUtil.copyStreams(new ByteArrayInputStream(content), zos);
    zos.closeEntry();
  }

  public static void addFileZipEntry(ZipOutputStream zos, String fileName, File srcFile) throws Exception {
    zos.putNextEntry(new ZipEntry(fileName));
    IOUtil.copyStreams(new FileInputStream(srcFile), zos);
    zos.closeEntry();
  }
  public static String getFileAsText(String fileName) throws Exception {
    String result = "";
    ISCFile file = ISCFile.newInstance(fileName);
    if (file.exists()) {
      result = file.getAsString();
    }
    return result;
  }

  public void export (DSRequest req, RPCManager rpc, HttpServletResponse response) throws Exception {
    Map values = req.getValues();

    processedZipEntries.get().clear();
    String baseTheme  = getValidatedTheme(req, "baseSkin", SkinType.ON_FILESYSTEM);
    String theme      = getValidatedTheme(req, "name", SkinType.USER);
    String exportName = (String) values.get("exportName");
    String content    = (String) values.get("content"); // userSettings
    String thumbnail  = (String) values.get("thumbnail");
    String skinStylesContent = (String) values.get("skinStylesContent"); // skinStylesCSS
    Boolean asBaseSkin = (Boolean) values.get("asBaseSkin"); // is this for a base skin

    Boolean userStylesAdded = false;
    Map userConfig = (Map) values.get("userConfig");

    // Collect user / base skin data.
    Map userRecord = new DSRequest("isc_userSkin", "fetch")
        .setCriteria(DataTools.buildMap("name", theme))
        .execute().getDataMap();

    Map baseRecord = new DSRequest("isc_baseSkin", "fetch")
        .setCriteria(DataTools.buildMap("name", baseTheme))
        .execute().getDataMap();

    JSTranslater jst = JSTranslater.instance();
    Map userConfigObj, userSettingsMap;
    if (exportName == null) {
      exportName = theme;
    }

    Map baseConfigObj = (Map) jst.fromJS((String) baseRecord.get("skinConfig"));

    // Base skin - we need to cast the settings onto all baseSkin sassVarFields.
    Map baseSettingsMap = (Map) baseConfigObj.get("settings");

    // Usersettings comes in as a js literal - convert into an object and fix up names
    String userSettingsStr = (String) userRecord.get("userSettings");

    userSettingsStr = userSettingsStr.replaceAll("\\b"+theme+"\\b", exportName);
    userConfigObj = (Map) jst.fromJS(userSettingsStr);
    userSettingsMap = (Map) userConfigObj.get("settings");
    userConfigObj.put("name", exportName);

    //
    // Base skin - we need to cast the custom settings onto all baseSkin sassVarFields.
    //
    if (asBaseSkin) {
      userConfigObj.put("baseSkin", exportName);
      Iterator<Map.Entry<String, Object>> iterator = userSettingsMap.entrySet().iterator();

      // Cast the skinSettings into the baseSettingsMap (are the vars equal?)
      while (iterator.hasNext()) {
        Map.Entry<String,Object> entry = iterator.next();
        String key = entry.getKey();
        Object value = entry.getValue();
        baseSettingsMap.put(key, value);
      }
      userConfigObj.put("settings", baseSettingsMap);
    }

    // Get folder structure to iterate through.
    // Fonts can be off of the base skin.
    List fontList = (List) userConfig.get("fontList");
    String fontCss = (String) userConfig.get("fontCss");

    // allow for the moving around of fonts
    fontCss = fontCss.replaceAll("\\[FONTS\\]", "../../system/helpers/fonts/");

    rpc.doCustomResponse();
    response.addHeader(
        "content-disposition", 
        "attachment; "+rpc.encodeParameter("fileName", exportName +".zip")
    );
    response.setContentType("application/zip");
    ZipOutputStream zos = new ZipOutputStream(response.getOutputStream());

    Boolean packageFormat = (Boolean) values.get("packageFormat");
    if (packageFormat == null) packageFormat = !inDevenv;


    String fs = File.separator;
    String srcTemplateDir = seriesTemplateDir("Flat") + fs;
    String targetTemplateDir = exportName + fs + "template" + fs;
    String targetSassDir = exportName + fs + "template"+ fs + "sass" + fs;
    if (packageFormat && inDevenv) { // no need to copy this over in production, where we are doing an Export
    // Add template files.
      addZipEntry(zos, targetTemplateDir + "config.rb", getFileAsText(srcTemplateDir + "config.rb"));
      addZipEntry(zos, targetTemplateDir + "readme.txt", getFileAsText(srcTemplateDir + "readme.txt"));
      addZipEntry(zos, targetTemplateDir + "compile.bat", getFileAsText(srcTemplateDir + "compile.bat"));
      addZipEntry(zos, targetTemplateDir + "compile.sh", getFileAsText(srcTemplateDir + "compile.sh"));
      addZipEntry(zos, targetTemplateDir + "compileSkin.py", getFileAsText(srcTemplateDir + "compileSkin.py"));
      addZipEntry(zos, targetSassDir + "readme.txt", getFileAsText(srcTemplateDir + "sass" + fs + "readme.txt"));
      addZipEntry(zos, targetSassDir + "skin_styles.scss", getFileAsText(srcTemplateDir + "sass" + fs + "skin_styles.scss"));
    }
    String customCSS = (String) userConfigObj.get("customCSS");

    Iterator<File> i = FileUtils.iterateFilesAndDirs(new File(skinDir(baseTheme)), FileFileFilter.FILE, DirectoryFileFilter.DIRECTORY);
    while (i.hasNext()) {
      File f = i.next();

      // Ignore a few file patterns.
      if (f.getName().contains(".gz")) continue;
      if (f.getName().equals("CVS")) continue;
      if (f.getPath().contains("CVS"+fs)) continue;
      if (f.getName().equals(".sass-cache")) continue;
      if (f.getPath().contains(".sass-cache"+fs)) continue;
      if (f.getName().endsWith(".bak")) continue;
      if (f.isDirectory()) continue;

      // Move up one folder, backup folder path, and replace basetheme with exportname.
      String zipFileName = exportName + f.getPath().substring(skinsDir.length() + baseTheme.length() + 1);

      // Protect against duplicate files being written to the export archive.
      //   NOTE: Prolly should allow for a totalflash and other theme copies to be exported.
      if (processedZipEntries.get().contains(zipFileName)) {
        log.warn("Exporting "+exportName +":  ignoring attempt to add a duplicate file to the export zip-file - "+zipFileName+".");
        continue;
      }

      // NOTE: the !inDevenv conditional is to protect customer deployed env's from being clobbered:
      //    :: Need SDK version process in place to allow for the change in folder hierarchies.

      // Adjust path if CSS file or load_skin.js.
      if (f.getName().equals("unsupported_browser.html")) {
        addFileZipEntry(zos, zipFileName, f);
      }
      else if(f.getName().equals("skin_styles.css")) {
        if (f.getPath().contains("_internalSource") || skinStylesContent == null) continue;

        // If SkinStylesContent is null this implies that there was no update to them.
        if (asBaseSkin && customCSS != null && customCSS != "") {        
          skinStylesContent = skinStylesContent + "\n\n" + customCSS;
        } 
        addZipEntry(zos, zipFileName, skinStylesContent, theme, exportName);
      }
      else if(f.getName().equals("skin_styles_editor.css")) {
          String edContent = getFileAsText(f.getPath());

          if (customCSS != null && customCSS != "") {
            edContent = edContent + "\n\n" + customCSS;
          }
          if (asBaseSkin) {
            edContent = updateCSSVariables(userSettingsMap, edContent);
          }
          addZipEntry(zos, zipFileName, edContent, theme, exportName);


      }

      else if(f.getName().equals("load_skin.js")) {
    
        if (f.getPath().contains("_internalSource")) continue;
        ISCFile iscFile = ISCFile.newInstance(f.getPath());
        String loadSkinContent = iscFile.getAsString();

        // Variement setup: inserting custom JS into the load_skin.js.
        // Don't think that we can do anything with this till we know what skins the user is expecting.

        // update the theme name
        loadSkinContent = loadSkinContent.replaceAll(baseTheme, exportName);

        // inject the fonts list
        loadSkinContent = updateSkinFontList(loadSkinContent, fontList);

        // Additionally, if export as base that we also want to inject the custom JS into loadskin.
        if (asBaseSkin) {
          loadSkinContent = injectCustomLoadSkinContent(loadSkinContent, (String) userRecord.get("userSettings"));
        }
        if (loadSkinContent != "") addZipEntry(zos, zipFileName, loadSkinContent, theme, exportName);
      }
      // Fonts assets
      else if(f.getPath().contains("fonts"+fs)) {
        addFileZipEntry(zos, zipFileName, f);
      }
      // Graphics assets
      else if(f.getPath().contains("images"+fs)) {
        if (f.getName().equals("thumbnail.png") && thumbnail != null && thumbnail.length() > 0) {
          // a new thumbnail image has been passed to us. We need to convert to byte array for writing to the zip stream
          byte[] imagedata = DatatypeConverter.parseBase64Binary(thumbnail.substring(thumbnail.indexOf(",") + 1));
          zos.putNextEntry(new ZipEntry(zipFileName));
          IOUtil.copyStreams(new ByteArrayInputStream(imagedata), zos);
          zos.closeEntry();

        }
        else {
          addFileZipEntry(zos, zipFileName, f);
        }
      } else {

        // Adjust scss file name.
        if (f.getName().startsWith("_Theme"+baseTheme)) {
          zipFileName = zipFileName.replace("_Theme"+baseTheme, "_Theme" + exportName);
        }

        // ---------------------------------------------------
        //   Pro Package / template transformations.
        //    * Protect this area of code with a packaging flag.
        //    * Write out pro themes with the new dynamic pattern (dynamic skins).
        // ---------------------------------------------------

        // Porting incompatability - new in demoskinassets.
        // SHould probably match out dirs based on the __internalSource.
        if (packageFormat && inDevenv && (
              f.getPath().contains(fs+"src") ||
              f.getPath().contains(fs+"originalFiles") ||
              f.getName().endsWith("_custom.scss") || 
              f.getName().endsWith("_showcase.scss") ||
              f.getName().equals("skin_styles.scss") ||
              f.getName().equals("skin_styles_editor.scss") || // for base skin
              f.getName().equals("showcase_styles.scss") ||
              f.getName().equals("_cssProperties.scss")
            )) {

        } else if(f.getName().equals("_fonts.scss")) {
          if (inDevenv && packageFormat) zipFileName = targetSassDir + f.getName();
          addZipEntry(zos, zipFileName, fontCss);

        } else if(f.getName().equals("config.json")) {
          if (inDevenv && packageFormat) zipFileName = targetSassDir + f.getName();
          String c = JSTranslater.strict().toJS(userConfigObj);
          addZipEntry(zos, zipFileName, c, theme, exportName);

        } else if(f.getName().equals("_Theme"+baseTheme+".scss") && packageFormat) {
          String thisContent = content; //_userSettings.scss
          // flatSrc merged with the skinSettings data to condense into a single _base.scss file
          thisContent = thisContent + "\n\n" + getFileAsText(seriesBaseFile("Flat")); 

          // replace scss files from theme_xxx.scss to theme_xxx_custom.scss
          String customFilePath = f.getPath().replace(baseTheme+".scss", baseTheme+"_custom.scss");
          thisContent = thisContent + "\n\n" + getFileAsText(customFilePath);
          String finalFilePath = targetSassDir +"_base.scss";
          addZipEntry(zos, finalFilePath, thisContent, theme, exportName);

        // Note: userSettings is blown away for base themes.
        } else  if(f.getName().equals("_userSettings.scss")) {

          if (asBaseSkin) {
            if (packageFormat) zipFileName = targetSassDir + f.getName();
            addZipEntry(zos, zipFileName, "");
          }
          else {
            if (packageFormat) zipFileName = targetSassDir + f.getName();
            addZipEntry(zos, zipFileName, content, theme, exportName);
          }
        } else  if(f.getName().equals("_userStyles.scss")) {
          userStylesAdded = true;
          if (asBaseSkin) {
            if (packageFormat) zipFileName = targetSassDir + f.getName();
            addZipEntry(zos, zipFileName, "");
          }
          else {
            if (packageFormat) zipFileName = targetSassDir + f.getName();
            addZipEntry(zos, zipFileName, customCSS, theme, exportName);
          }
        }

        else if (!inDevenv){
          // Add remaining files as is.
          addFileZipEntry(zos, zipFileName, f);
        }
      }
    }

    // _userStyles.scss might not exist if user is simply exporting themes.css
    if (!userStylesAdded) {
      String zipFileName = targetSassDir + "_userStyles.scss";

      if (asBaseSkin) {
        addZipEntry(zos, zipFileName, "");
      } else {
        addZipEntry(zos, zipFileName, customCSS, theme, exportName);
      }
    }

    zos.flush();
    zos.close();
  }

  /**
   * Replaces CSS color variables with their corresponding values from the provided map.
   * Assumes CSS variables are declared as {@code --isc-variableName} and updates them with
   * the respective values from the map keyed by {@code $variableName}.
   *
   * @param variables A map where keys are CSS variable names (with {@code $} prefix) and values are their replacements.
   * @param cssContent The CSS content containing color variables to be replaced.
   * @return The CSS content with color variables replaced by their corresponding values.
   */
  public String updateCSSVariables(Map<String, String> variables, String cssContent) {

    // First resolve any nested variables in the variable values themselves
    Map<String, String> processedValues = new HashMap<>();
    for (Map.Entry<String, String> entry : variables.entrySet()) {
      String value = entry.getValue();

      // Replace any $variable references in the value
      Pattern varPattern = Pattern.compile("\\$[a-zA-Z_][a-zA-Z0-9_]*");
      Matcher matcher = varPattern.matcher(value);
      StringBuffer processedValue = new StringBuffer();

      while (matcher.find()) {
        String varRef = matcher.group();
        // Convert variable reference to CSS variable syntax
        String replacement = "var(--isc-" + varRef.substring(1) + ")";
        matcher.appendReplacement(processedValue, replacement);
      }
      matcher.appendTail(processedValue);

      processedValues.put(entry.getKey(), processedValue.toString());
    }


    String updatedCss = cssContent;

    // Now replace the actual variable declarations
    for (Map.Entry<String, String> entry : processedValues.entrySet()) {
      String varName = entry.getKey();  // e.g., $tm-dialogTitleOutline
      String value = entry.getValue();  // e.g., 1px solid rgb(34, 38, 51)

      // Convert $variableName to --isc-variableName
      String cssVarName = "--isc-" + varName.substring(1);

      // Match the declaration pattern and replace
      Pattern cssPattern = Pattern.compile(Pattern.quote(cssVarName) + "\\s*:\\s*[^;]+");
      Matcher cssMatcher = cssPattern.matcher(updatedCss);

      if (cssMatcher.find()) {
        updatedCss = cssMatcher.replaceFirst(cssVarName + ": " + value);
      }
    }

    return updatedCss;
  }

  public static String convertVariableNames(String content) {
    // Define the regex pattern to match SCSS variables
    // \$ matches a literal $ character
    // [a-zA-Z_] matches letters or underscore after $
    // [a-zA-Z0-9_]* matches any following alphanumeric chars or underscores
    Pattern varPattern = Pattern.compile("\\$[a-zA-Z_][a-zA-Z0-9_]*");

    // Create matcher for our input string
    Matcher matcher = varPattern.matcher(content);

    // StringBuffer to build our result
    StringBuffer result = new StringBuffer();

    // Loop through each match found in the input
    while (matcher.find()) {
      // Get the matched variable including the $ prefix
      String varName = matcher.group();

      // Convert to CSS variable syntax
      // Remove $ prefix and wrap in var(-- ... )
      String replacement = "var(--isc-" + varName.substring(1) + ")";

      // Append the replacement to our result
      matcher.appendReplacement(result, replacement);
    }

    // Append any remaining text after the last match
    matcher.appendTail(result);

    return result.toString();
  }

  // Variable metadata.

  // Writes the passed metadata out as JSON.
  public void updateVariableMetadata(DSRequest req) throws Exception {
    Map values = req.getValues();
    Object metadataObj    = values.get("metadata");

    String output = JSTranslater.strict().toJS(metadataObj);
    ISCFile.newInstance(variableMetadata()).write(output);
  }

  public void updateVariableGroupMetadata(DSRequest req) throws Exception {
    Map values = req.getValues();
    Object metadataObj    = values.get("metadata");

    String output = JSTranslater.strict().toJS(metadataObj);
    ISCFile.newInstance(variableGroupMetadata()).write(output);
  }

  //=================
  // Series file management:
  //  NOTE: Do we really want to expose more scss files to the client?
  //    :: Custom CSS still comes in via the skinBase form obj.
  //    :: Since clients are only really to modify vars the only vars we'd need to change are in src dirs.
  //=================

  public static List getSeriesList() throws Exception {
    List seriesList = new ArrayList();
    seriesList.add("Flat");
    return seriesList;
  }
  protected static String seriesBaseFile(String series) {
    return skinsDir+"/_internalSource/"+series+"Series/sass/_base"+series+".scss";
  }

  protected static String seriesDynamicBaseFile(String series) {
    return skinsDir+"/_internalSource/"+series+"Series/sass/_base"+series+"_cssProps.scss";
  }

  public static String getSeriesBaseFile(String series) throws Exception {
    ISCFile f = ISCFile.newInstance(seriesBaseFile(series));
    if (f.exists()) return f.getAsString();
    return null;
  }

  // Treat this one like a core system file - do not allow strange chars here more protections are required
  // prior to writing into the fs
  public static void saveSeriesBaseFile(String series, String content) throws Exception {
    ISCFile.newInstance(seriesBaseFile(series)).write(content);
  }

  public static String getSeriesDynamicBaseFile(String series) throws Exception {
    ISCFile f = ISCFile.newInstance(seriesDynamicBaseFile(series));
    if (f.exists()) return f.getAsString();
    return null;
  }

  // Save the series file, creating the file that the scss files will get generated from.
  public static void saveSeriesDynamicBaseFile(String series, String content) throws Exception {
    ISCFile.newInstance(seriesDynamicBaseFile(series)).write(content);
  }
  protected static String seriesTemplateDir(String series) {
    if (series == null) series = "Flat";
    return skinsDir+"/_internalSource/"+series+"Series/template";
  }

  //_internalSource/FlatSeries/sass/_base<theme>_cssProps.scss
  protected static String skinDynamicBaseFile(String theme) {
    return skinDynamicBaseFile(theme, "Flat");
  }
  protected static String skinDynamicBaseFile(String theme, String series) {
    if (series == null) series = "Flat";
     return skinsDir+"/_internalSource/FlatSeries/sass/_base"+theme+"_cssProps.scss";
  }

  //=================
  // Individual theme files
  //=================

  //_internalSource/FlatSeries/sass/_base<theme>_cssProps.scss
  public static String getSkinDynamicBaseFile(String theme, String series) throws Exception {
    ISCFile f = ISCFile.newInstance(skinDynamicBaseFile(theme, series));
    if (f.exists()) return f.getAsString();
    return null;
  }

  // Save the theme file, creating the file that the scss files will get generated from.
  //   - Creates the file from the series base file if it doesn't exist.
  public static void saveSkinDynamicBaseFile(DSRequest req) throws Exception {
    Map values = req.getValues();
    String theme    = getValidatedTheme(req, "theme");
    String series   = (String) values.get("series");
    if (series != null && !assertValidTheme(series)) throw new Exception("Invalid series name: "+series);
    if (series == null) series = "Flat";

    String content = (String) values.get("content");
    log.warn(theme+" :: "+series+"\n\n"+content);

    ISCFile f = ISCFile.newInstance(skinDynamicBaseFile(theme, series));
    if (!f.exists()) {
      // This is a convenience step but we probably don't want to do this.
      FileUtils.copyFile(new File(seriesBaseFile(series)), new File(skinDynamicBaseFile(theme, series)), false);
      f = ISCFile.newInstance(skinDynamicBaseFile(theme, series));
    }
    if (f.exists()) f.write(content);
  }

  // List of skins referenced in the config in the requires block.
  public static ArrayList<String> legacySkins = new ArrayList(Arrays.asList(
      "Enterprise", "EnterpriseBlue", "Graphite",  
      "BlackOps", "Cupertino", "fleet", "Mobile", "SilverWave",
      "Simplicity", "SmartClient", "standard"
  ));

  public static ArrayList<String> getLegacySkins() {
    return legacySkins;
  }

  //=================
  // Font support.
  //  constraints in the font system:
  //    :: the package root dir /internalSource/helpers/fonts folder is referenced for registered fonts
  //=================

  // Update fonts, written to the fonts root directory - needs to have fonts added before this can be called.
  public void updateRegisteredFonts(DSRequest req) throws Exception {
    Map values = req.getValues();
    Object metadataObj    = values.get("metadata");

    String output = JSTranslater.strict().toJS(metadataObj);
    ISCFile.newInstance(fontsDir + "/registeredFonts.json").write(output);
  }

  // Returns the font list stored in the user settings.
  public static List getUserSkinFontList(String userSettings) throws Exception {

    // Extract the data from the user config.
    JSTranslater jst = JSTranslater.instance();
    Map skinConfigObj = (Map) jst.fromJS(userSettings);

    // Start off with a simple extraction.
    List fonts = (List) skinConfigObj.get("fontList");

    return fonts;
  }

  // Inserts new font list into the fonts: array of the load_skin file. Brute string madness here.
  public static String updateSkinFontList(String baseLoadSkin, List fonts) throws Exception {
    try {
      // replace the fontList;
      int customFontsOffset = baseLoadSkin.indexOf("fonts:");
      int arrayStart = baseLoadSkin.indexOf("[", customFontsOffset);
      int arrayEnd = baseLoadSkin.indexOf("]", arrayStart);

      // Brute braindead string stuffing.
      String result = baseLoadSkin.substring(0, arrayStart+1);
      if (fonts != null && !fonts.isEmpty()) {
        result += "'" + String.join("', '", fonts) + "'";
      }
      else {
        log.warn("NO FONTS PASSED");
        return baseLoadSkin;
      }
      result += baseLoadSkin.substring(arrayEnd);

      return result;

    }
    catch(Exception e) {
      // fallback in case of errors.
      return baseLoadSkin;
    }
  }

  // Writes a JS block (copy or write?) to the 'Custom Skin Editor JS' block in load_skin.js
  //   - This will be a feature enhancement as we are not yet at the point where we can provide safe inputs to the user
  //      that will cover most typical use cases.
  public static String injectCustomLoadSkinContent(String baseLoadSkin, String userSettings) throws Exception {
    try {
      // Note that this is a brute / braindead format that can easily break, but no harm - no need to use delims/hash placeholder as that prob won't be durable
      // enough anyway in avail of blind injection
      JSTranslater jst = JSTranslater.instance();
      Map skinConfigObj = (Map) jst.fromJS(userSettings);
      String customJS = (String) skinConfigObj.get("customJS"); 
  
      // Locate the '// if CSS is loaded' marker.
      int customJSOffset = baseLoadSkin.indexOf("// if CSS is loaded");
  
      // Find the start of the block.
      int prevLineStart = baseLoadSkin.lastIndexOf("\n", customJSOffset);
      int finalBlockStart = baseLoadSkin.lastIndexOf("\n", prevLineStart - 1);
        
      String result = baseLoadSkin.substring(0, finalBlockStart);
      result = result + "\n\n    // Custom Skin Editor JS\n\n";
      if (customJS != null && !customJS.equals("null")) {
        result = result + customJS + "\n\n";
      }
      result = result + baseLoadSkin.substring(finalBlockStart);
      return result;
    } catch(Exception e) {
      log.error("Error injecting JS code into load_skin.js.", e);
      return baseLoadSkin;
    }
  }

  // Inject the customCSS code into the skin_styles.css file.
  //    - for base skin exports.
  //    - Add a block header?
  //    - Don't add if empty?
  public static String injectCustomCSSContent(String baseContent, String userSettings) throws Exception {
    try {
      JSTranslater jst = JSTranslater.instance();
      Map skinConfigObj = (Map) jst.fromJS(userSettings);
      String customCSS = (String) skinConfigObj.get("customCSS"); 

      String result = baseContent + "\n\n    /* Custom Skin Editor CSS */ \n\n";

      if (customCSS != null && customCSS != "null") {
        result += customCSS + "\n\n";
      }
      return result;
    }
    catch(Exception e) {
      log.error("Error injecting JS code into load_skin.js.", e);
      return baseContent;
    }
  }
}

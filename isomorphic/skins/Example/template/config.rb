# Compiles sass/ into the theme's folder.
css_dir = ".."
sass_dir = "sass"

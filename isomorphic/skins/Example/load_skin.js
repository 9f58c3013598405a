// Loads the Example theme: its style sheet and the fonts it uses.
var exampleSkin = {
  name: "Example",
  styleSheet: "skin_styles.css",
  fonts: []
};

// if CSS is loaded, the theme is ready to use.

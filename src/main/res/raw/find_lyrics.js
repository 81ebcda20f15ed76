ugsEditorPlus.reformat.run(eval(function(){
  var lyricsTemp;
  var selectors=['body > div.container.main-page > div > div.col-xs-12.col-lg-8.text-center > div:nth-child(8)',
    '#main-content-container > div.content-container.lyrics',
    'body > div:nth-child(7) > div.song_body.column_layout > div.column_layout-column_span.column_layout-column_span--primary > div > lyrics > div > section',
    'div.lyricsselect',
    '.lyric-content > div[itemprop="text"]',
    '#lyrics-body-text',
    '#lyrics',
    '#LayoutDiv1',
    '.lyrics_container > div >p',
    '.lyrictxt',
    'div.tabcont  >div> font> pre',
    'div.lyricbox',
    'pre.js-tab-content',
    'pre'];
  for(var i=0;i<selectors.length;i++){
    lyricsTemp=document.querySelector(selectors[i]);
    if(lyricsTemp){
      if(i==1){return lyricsTemp.innerText.replace('Lyrics\n','');}
      if(i==2){return lyricsTemp.innerText.trim();}
      return lyricsTemp.innerText;
    }
  }
  return '';
})())

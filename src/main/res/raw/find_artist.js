eval(function(){
  var artist;
  var selectors=['.t_autor > a',
    '#LayoutDiv1 > a',
    'div.contwrap > div > div > h1',
    '#desktop_song_takeover_song_header_hook > div.column_layout-column_span.column_layout-column_span--primary > div.song_header-primary_info_container > div > h2 > span > a',
    '#artistname',
    '#main-content-container > div.header.track > div > div.info-text > div.album-artist.fade-out > a',
    '.l_title > h2 > a',
    '#lyrics > div.artist-header.content-header.row > div > h2',
    'body > div.container.main-page > div > div.col-xs-12.col-lg-8.text-center > div.lyricsh > h2',
    'h2 > span[itemprop="author creator"] > span[itemprop="name"]',
    '#content_artist > h1',
    'div.header-title > h1 ',
    'div.path > a:nth-child(5)',
    '.artist-box-name'];
  var splitOnDash=['div.contwrap > div > div > h1','div.header-title > h1 '];
  for(var i=0;i<selectors.length;i++){
    artist=document.querySelector(selectors[i]);
    if(artist){
      if(splitOnDash.indexOf(selectors[i])>=0){return artist.innerText.split('-')[0];}
      if(selectors[i]=='#content_artist > h1'){return artist.innerText.split('\n')[0].replace(/"/g,'').replace('Lyrics','');}
      return artist.innerText;
    }
  }
  return '';
})()

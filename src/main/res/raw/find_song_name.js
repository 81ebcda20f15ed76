eval(function(){
  var title='';
  var selectors=['.t_title > h1',
    '#main-content-container > div.header.track > div > div.info-text > div.title.fade-out > a',
    '#desktop_song_takeover_song_header_hook > div.column_layout-column_span.column_layout-column_span--primary > div.song_header-primary_info_container > div > h1',
    'div.contwrap > div > div > h1',
    '#songtitle',
    '.l_title > h2',
    'header > h1',
    'body > div.container.main-page > div > div.col-xs-12.col-lg-8.text-center > b',
    'h2 > span[itemprop="name"]',
    '.text_title',
    '.titlebar > h1',
    '#LayoutDiv1 > h1',
    '.lyric-title',
    'div.path > a:nth-child(7)',
    'td > h2 > .h2link'];
  var splitOnDash=['div.contwrap > div > div > h1','.titlebar > h1'];
  for(var i=0;i<selectors.length;i++){
    title=document.querySelector(selectors[i]);
    if(title){
      if(splitOnDash.indexOf(selectors[i])>=0){return title.innerText.split('-')[0];}
      return title.innerText;
    }
  }
  return title;
})()

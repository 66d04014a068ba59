select c.CONTEXT_ID as device, c.rttMonCtrlAdminTable$entryIndex as testIndex, c.rttMonCtrlAdminTable$rttMonCtrlAdminTag as tag,
c.rttMonCtrlAdminTable$rttMonCtrlAdminRttType as rttType, o.rttMonLatestRttOperTable$rttMonLatestRttOperCompletionTime as rtt,
o.rttMonLatestRttOperTable$rttMonLatestRttOperSense as sense
from users.*.devices.*:rttMonCtrlAdminTable as c, users.*.devices.*:rttMonLatestRttOperTable as o
where c.CONTEXT_ID = o.CONTEXT_ID and c.rttMonCtrlAdminTable$entryIndex = o.rttMonLatestRttOperTable$entryIndex
and c.rttMonCtrlAdminTable$rttMonCtrlAdminRttType = 6
order by rtt desc
limit 10

select e.CONTEXT_ID as device, e.rttMonEchoAdminTable$entryIndex as testIndex, c.rttMonCtrlAdminTable$rttMonCtrlAdminTag as test
from users.*.devices.*:rttMonEchoAdminTable as e, users.*.devices.*:rttMonCtrlAdminTable as c
where e.CONTEXT_ID = c.CONTEXT_ID and e.rttMonEchoAdminTable$entryIndex = c.rttMonCtrlAdminTable$entryIndex
and c.rttMonCtrlAdminTable$rttMonCtrlAdminRttType = 9
and case when char_length(e.rttMonEchoAdminTable$rttMonEchoAdminTargetAddress) = 4
then cast(ascii(substring(e.rttMonEchoAdminTable$rttMonEchoAdminTargetAddress, 1, 1)) as varchar(3)) || '.' || cast(ascii(substring(e.rttMonEchoAdminTable$rttMonEchoAdminTargetAddress, 2, 1)) as varchar(3)) || '.'
|| cast(ascii(substring(e.rttMonEchoAdminTable$rttMonEchoAdminTargetAddress, 3, 1)) as varchar(3)) || '.' || cast(ascii(substring(e.rttMonEchoAdminTable$rttMonEchoAdminTargetAddress, 4, 1)) as varchar(3))
else e.rttMonEchoAdminTable$rttMonEchoAdminTargetAddress end = ?
order by device, testIndex
